/*
 * Shows the imsak alarm settings row with a switch. A toggle sends onSave a copy of preferences in
 * which only imsakEnabled has changed.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.SoundAlarmImsakGroup(
    imsak: ImsakItem?,
    preferences: Preferences,
    onSave: (Preferences) -> Unit,
) {
    // The title shows a dash when imsak is null. The switch reads preferences.imsakEnabled, so it
    // shows the new state only after updated preferences come back.
    SettingsRow(
        symbol = "bedtime",
        title = "Alarm Imsak · ${imsak?.time ?: "—"}",
        message = "10 menit sebelum Subuh, mengikuti koreksi Subuh. Memutar Shalawat Tarhim (Syekh Mahmud Khalil al-Hushari), bukan adzan.",
        trailing = {
            Switch(
                checked = preferences.imsakEnabled,
                onCheckedChange = {
                    onSave(preferences.copy(imsakEnabled = it))
                },
            )
        },
    )
}
