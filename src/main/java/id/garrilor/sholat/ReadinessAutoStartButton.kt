package id.garrilor.sholat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * The "Izinkan" button that opens the phone's auto-start page through onAutoStart.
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
