package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Passes the captured arguments on to SoundAlarmScreen.
class SoundAlarmScreenContent(
    @JvmField val preferences: Preferences,
    @JvmField val schedule: List<ScheduleItem>,
    @JvmField val imsak: ImsakItem,
    @JvmField val nextSahur: String,
    @JvmField val importing: Boolean,
    @JvmField val refresh: Int,
    @JvmField val onImport: () -> Unit,
    @JvmField val onMessage: (String) -> Unit,
    @JvmField val onSave: (Preferences) -> Unit,
    @JvmField val modifier: Modifier,
) {
    /**
     * Fields are passed in declaration order. The target reads them by position, so reordering
     * fields would hand values to the wrong parameters.
     */
    @Composable
    operator fun invoke(): Unit =
        SoundAlarmScreen(
            preferences, schedule, imsak, nextSahur, importing, refresh, onImport,
            onMessage, onSave, modifier,
        )
}
