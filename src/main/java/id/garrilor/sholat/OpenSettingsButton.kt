/*
 * Composable content for a text button that closes the account dialog and then asks guard, with
 * editor and pendingState, to switch to tab 5. The click handler is remembered and rebuilt only
 * when editor or tabState changes, so recompositions reuse one lambda instance.
 */
package id.garrilor.sholat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class OpenSettingsButton(
    internal val editor: SequenceEditor,
    internal val tabState: MutableIntState,
    internal val accountDialogState: MutableState<Boolean>,
    internal val pendingState: MutableState<(() -> Unit)?>
) {
    @Composable
    operator fun invoke() {
        val setTab = remember(editor, tabState) {
            // accountDialogState and pendingState are not part of this key, so the remembered
            // lambda keeps the instances it saw when it was built.
            fun() {
                // The dialog is closed before guard is called, so it is hidden whatever guard
                // then does with the tab change.
                accountDialogState.value = false
                guard(editor, pendingState) { tabState.intValue = 5 }
            }
        }
        TextButton(setTab) { Text("Buka Pengaturan") }
    }
}
