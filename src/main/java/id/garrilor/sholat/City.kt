/*
 * Named location with coordinates; zoneId parses the zone string again on every read.
 */
package id.garrilor.sholat

import java.time.ZoneId

data class City(val name: String, val latitude: Double, val longitude: Double, val zone: String) {
    val zoneId: ZoneId get() = ZoneId.of(zone)
}
