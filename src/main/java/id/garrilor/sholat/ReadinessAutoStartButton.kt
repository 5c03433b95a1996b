package id.garrilor.sholat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Wraps the auto-start action in a TextButton whose content is a shared lambda, so only
 * onAutoStart differs between instances.
 */
internal class ReadinessAutoStartButton(
    private val onAutoStart: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // onAutoStart is passed on unchanged, and each click runs it directly.
        TextButton(
            onClick = onAutoStart,
            content = { Text("Izinkan") },
        )
    }
}
