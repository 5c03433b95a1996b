package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Passes the captured arguments on to SettingsScreen.
class SettingsScreenContent(
    @JvmField val voiceLabel: String,
    @JvmField val alarmSummary: String,
    @JvmField val readiness: Readiness,
    @JvmField val version: String,
    @JvmField val hijri: String,
    @JvmField val hijriCorrection: Int,
    @JvmField val ramadan: RamadanMonth,
    @JvmField val onSoundAlarm: () -> Unit,
    @JvmField val onReadiness: () -> Unit,
    @JvmField val onRecommendations: () -> Unit,
    @JvmField val onLicense: () -> Unit,
    @JvmField val onLocationChanged: () -> Unit,
    @JvmField val onHijriCorrection: (Int) -> Unit,
    @JvmField val onImsakiyah: () -> Unit,
    @JvmField val modifier: Modifier,
) {
    /**
     * Values are forwarded strictly by position. Several neighbours share a type (the String
     * pairs, the callback run), so a reordering would compile yet pass values
     * to the wrong parameters.
     */
    @Composable
    operator fun invoke(): Unit =
        SettingsScreen(
            voiceLabel, alarmSummary, readiness, version, hijri, hijriCorrection, ramadan, onSoundAlarm, onReadiness,
            onRecommendations, onLicense, onLocationChanged, onHijriCorrection,
            onImsakiyah, modifier,
        )
}
