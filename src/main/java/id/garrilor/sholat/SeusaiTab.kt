/*
 * Lists the four app tabs, each with a full label, a compact label and an icon name.
 */
package id.garrilor.sholat

internal enum class SeusaiTab(val label: String, val compactLabel: String, val icon: String) {
    JADWAL("Jadwal", "Jadwal", "calendar_today"),
    RANGKAIAN("Rangkaian", "Bacaan", "menu_book"),
    KIBLAT("Kiblat", "Kiblat", "explore"),
    PENGATURAN("Pengaturan", "Setelan", "settings"),
}
