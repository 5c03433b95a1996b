/*
 * Turns device coordinates into a City by picking the nearest entry of cities by great-circle
 * distance. A match within 30 km gets a "near" label and that city's zone; otherwise a generic
 * label and the device zone are used. usable filters fixes by age and accuracy.
 */
package id.garrilor.sholat

import java.time.ZoneId
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocationLabel {
    private const val nearRadiusKm = 30.0

    // Haversine distance; 12742 is the Earth's diameter in km.
    fun distanceKm(lat: Double, lon: Double, city: City): Double {
        val deg = Math.PI / 180.0
        val dLat = (city.latitude - lat) * deg
        val dLon = (city.longitude - lon) * deg
        val a = sin(dLat / 2).pow(2) +
            cos(lat * deg) * cos(city.latitude * deg) * sin(dLon / 2).pow(2)
        // Rounding can push a slightly above 1, and asin would then return NaN, so a is clamped.
        return 12742 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    fun fromCoordinates(lat: Double, lon: Double, deviceZone: String): City {
        require(lat in -90.0..90.0 && lon in -180.0..180.0)
        // minBy throws if cities is empty.
        val nearest = cities.minBy { distanceKm(lat, lon, it) }
        val near = distanceKm(lat, lon, nearest) <= nearRadiusKm
        return City(
            name = if (near) "Sekitar ${nearest.name}" else "Lokasi perangkat",
            latitude = lat,
            longitude = lon,
            zone = if (near) nearest.zone else ZoneId.of(deviceZone).id,
        )
    }

    /**
     * Accepts fixes at most 120 seconds old with finite accuracy between 0 and 5000; NaN accuracy
     * fails.
     */
    fun usable(ageNanos: Long, accuracy: Float): Boolean =
        ageNanos in 0..120_000_000_000L &&
            accuracy.isFinite() &&
            accuracy in 0.0f..5_000.0f
}
