/*
 * Shows two read-only settings rows in the column: the fixed offline calculation method and the
 * version string from the caller, with a divider between them.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.SettingsCalculationAndVersionGroup(version: String) {
    SettingsRow(
        symbol = "calculate",
        title = "Metode perhitungan",
        message = "Offline: Subuh 20°, Isya 18°, Asar Syafi’i. Belum divalidasi sebagai jadwal resmi Kemenag; cocokkan dengan jadwal setempat dan gunakan koreksi menit bila perlu.",
    )
    GroupDivider()
    // Neither row passes a trailing control, unlike the alarm rows.
    SettingsRow(symbol = "info", title = "Versi", message = version)
}
