package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId

// Passes the captured arguments on to ReadinessScreen.
class ReadinessScreenContent(
    @JvmField val readiness: Readiness,
    @JvmField val registered: List<Pair<String, Long>>,
    @JvmField val zone: ZoneId,
    @JvmField val now: Instant,
    @JvmField val testAt: Long,
    @JvmField val diagnostics: String,
    @JvmField val onExact: () -> Unit,
    @JvmField val onNotifications: () -> Unit,
    @JvmField val onVolume: () -> Unit,
    @JvmField val onBattery: () -> Unit,
    @JvmField val onAutoStart: () -> Unit,
    @JvmField val onTest: () -> Unit,
    @JvmField val onCancelTest: () -> Unit,
    @JvmField val onStop: () -> Unit,
    @JvmField val onClearDiagnostics: () -> Unit,
    @JvmField val modifier: Modifier,
) {
    /**
     * The sixteen captured values are forwarded by position. The nine
     * callbacks share one type, so swapping any two still compiles but wires each callback
     * to the wrong action.
     */
    @Composable
    operator fun invoke(): Unit =
        ReadinessScreen(
            readiness, registered, zone, now, testAt, diagnostics, onExact,
            onNotifications, onVolume, onBattery, onAutoStart,
            onTest, onCancelTest, onStop, onClearDiagnostics, modifier,
        )
}
