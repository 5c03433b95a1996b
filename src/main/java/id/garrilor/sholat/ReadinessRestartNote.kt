package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Fixed note shown in ReadinessScreen. The only captured input is the colour scheme.
 */
internal class ReadinessRestartNote(
    private val scheme: ColorScheme,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The body is skipped when the flags report no change and the composer allows skipping.
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end events use the same check, so every started trace section is closed.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1927065743, changed, -1,
                    "id.garrilor.sholat.ReadinessScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:159)"
                )
            }
            Text(
                text = "Setelah HP restart atau Seusai diperbarui, HiOS baru memulihkan jadwal adzan kalau Seusai diizinkan mulai otomatis.",
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
