package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws the info symbol for a ReadinessScreen row. It takes the container and content colours from
 * the captured scheme.
 */
internal class ReadinessInfoRow(
    private val scheme: ColorScheme,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are emitted only while a trace runs, and the start and end must stay
            // paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1908638990, changed, -1,
                    "id.garrilor.sholat.ReadinessScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:161)"
                )
            }
            RowSymbol(
                "info",
                scheme.surfaceContainerHigh,
                scheme.onSurfaceVariant,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
