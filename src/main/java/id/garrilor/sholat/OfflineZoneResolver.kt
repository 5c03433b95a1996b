package id.garrilor.sholat

/** Finds the time zone id at a position without network, or null when it is uncertain. */
interface OfflineZoneResolver {
    fun resolve(latitude: Double, longitude: Double, accuracyMeters: Float): String?
}
