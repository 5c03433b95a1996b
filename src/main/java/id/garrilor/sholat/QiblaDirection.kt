/*
 * Computes the initial great-circle bearing from a position to the Kaaba and turns a compass
 * heading into the rotation that points an arrow at it. bearing gives no result for out-of-range
 * coordinates, for fixes less accurate than 5 km and for positions within the fix accuracy of the
 * Kaaba. arrowRotation combines that bearing with a true heading and answers only when the sensor
 * accuracy is at least medium.
 */
package id.garrilor.sholat

import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object QiblaDirection {
    private val kaaba = City(
        "Kaaba",
        21.422487,
        39.826206,
        "Asia/Riyadh"
    )

    // Initial great-circle bearing towards the Kaaba, or null when it is undefined or the input is invalid.
    fun bearing(latitude: Double, longitude: Double, accuracyMeters: Float): Double? {
        if (
            latitude !in -90.0..90.0 ||
            longitude !in -180.0..180.0 ||
            accuracyMeters !in 0f..5_000f
        ) return null
        // Within the accuracy radius of the Kaaba, floored at 1 m, the direction means nothing, so
        // no bearing is given.
        val nearKaaba = LocationLabel.distanceKm(latitude, longitude, kaaba) * 1_000.0 <=
            accuracyMeters.toDouble().coerceAtLeast(1.0)
        if (nearKaaba) return null
        val userLatitude = Math.toRadians(latitude)
        val kaabaLatitude = Math.toRadians(kaaba.latitude)
        val longitudeDelta = Math.toRadians(kaaba.longitude - longitude)
        val y = sin(longitudeDelta) * cos(kaabaLatitude)
        val x = cos(userLatitude) * sin(kaabaLatitude) -
            sin(userLatitude) * cos(kaabaLatitude) * cos(longitudeDelta)
        // x and y both vanish at the Kaaba's antipode, where atan2 has no defined direction.
        if (hypot(x, y) < 1e-12) return null
        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps this to [0,
        // 360), e.g. -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /**
     * Kotlin % keeps the dividend's sign, so the second +360 and % normalise negatives: magnetic
     * 350 with declination 20 gives 10, and -10 gives 350.
     */
    fun trueHeading(magneticHeading: Double, declination: Double): Double =
        ((magneticHeading + declination) % 360.0 + 360.0) % 360.0

    fun relative(bearing: Double, trueHeading: Double): Double =
        ((bearing - trueHeading) % 360.0 + 360.0) % 360.0

    fun arrowRotation(
        bearing: Double,
        trueHeading: Double?,
        accuracy: Int
    ): Double? {
        // No rotation is given for a missing or non-finite heading or bearing, or for unreliable
        // sensor accuracy.
        if (!bearing.isFinite() || trueHeading?.isFinite() != true || accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) return null
        return relative(bearing, trueHeading)
    }
}
