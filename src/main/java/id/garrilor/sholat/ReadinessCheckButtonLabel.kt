package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content for the check button in ReadinessScreen. The RowScope receiver is not used here, and
 * only the captured label is shown.
 */
internal class ReadinessCheckButtonLabel(
    private val label: String,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Redrawing the label is skipped when the masked flags show no update and the composer
        // allows skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1053549383, changed, -1,
                    "id.garrilor.sholat.ReadinessScreen.<anonymous>.<anonymous>.check.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:142)"
                )
            }
            Text(label)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
