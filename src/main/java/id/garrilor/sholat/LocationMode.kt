/*
 * Three location modes, each carrying a user-facing title string.
 */
package id.garrilor.sholat

enum class LocationMode(val title: String) {
    FIXED("Kota tetap"),
    ON_OPEN("Otomatis saat dibuka"),
    TRAVEL("Otomatis saat bepergian"),
}
