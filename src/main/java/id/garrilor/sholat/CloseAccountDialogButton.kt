/*
 * Composable content for a text button whose click does only one thing: it closes the account
 * dialog by passing false to setAccountDialog.
 */
package id.garrilor.sholat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CloseAccountDialogButton(internal val accountDialogState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val setAccountDialog = remember {
            // No inputs are checked here, so the lambda is built once on first composition and
            // reused afterwards. It only captures the same state object.
            fun() {
                accountDialogState.value = false
            }
        }
        // The label is the button's content, and the remembered lambda is the click handler.
        TextButton(setAccountDialog) { Text("Tutup") }
    }
}
