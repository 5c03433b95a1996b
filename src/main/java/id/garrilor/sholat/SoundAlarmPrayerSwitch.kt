/*
 * Shows one prayer's enable switch. A toggle passes savePrayerSetting a copy of setting with only
 * enabled changed, together with preferences and onSave.
 */
package id.garrilor.sholat

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
internal fun SoundAlarmPrayerSwitch(
    prayer: Prayer,
    setting: PrayerSetting,
    preferences: Preferences,
    onSave: (Preferences) -> Unit,
) {
    Switch(
        checked = setting.enabled,
        onCheckedChange = { savePrayerSetting(onSave, preferences, prayer, setting.copy(enabled = it)) },
    )
}
