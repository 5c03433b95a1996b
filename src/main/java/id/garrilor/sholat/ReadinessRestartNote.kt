/*
 * Shows a small note saying adzan schedules return after a phone restart or update only when
 * auto-start is allowed.
 */
package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReadinessRestartNote(
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        // Colour comes from the scheme passed in, while the text style comes from the current
        // MaterialTheme.
        Text(
            text = "Setelah HP restart atau Seusai diperbarui, HiOS baru memulihkan jadwal adzan kalau Seusai diizinkan mulai otomatis.",
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
