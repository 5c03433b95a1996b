/*
 * Shows the sahur alarm row with a switch. A toggle saves a copy of preferences in which only
 * sahurEnabled has changed. Below the row, fine print credits the bedug sound.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SoundAlarmSahurGroup(
    nextSahur: String?,
    preferences: Preferences,
    onSave: (Preferences) -> Unit,
) {
    // When nextSahur is null, orEmpty adds nothing. Otherwise a line is appended, so "03:30" makes
    // the message end in "Berikutnya: 03:30".
    SettingsRow(
        symbol = "alarm",
        title = "Alarm sahur",
        message = "60 menit sebelum Imsak, hanya selama Ramadan. Bedug berulang sampai dihentikan; bisa ditunda 10 menit." +
            (nextSahur?.let { "\nBerikutnya: $it" }.orEmpty()),
        trailing = {
            Switch(
                checked = preferences.sahurEnabled,
                onCheckedChange = {
                    onSave(preferences.copy(sahurEnabled = it))
                },
            )
        },
    )
    // The credit is a separate element below the row, not part of the row's message.
    FinePrint(
        "Suara bedug: “Bedug, Beduk or Bedhug” oleh soundkeeper (Freesound), CC BY 4.0, tanpa perubahan.",
        modifier = Modifier.padding(start = 68.dp, end = 16.dp, bottom = 12.dp),
    )
}
