/*
 * Wraps a TextButton that first clears copyTarget, then, through onNotice.attempt, calls
 * editor.copyTo for the given target.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SequenceEditorCopyButton(
    onNotice: (String) -> Unit,
    editor: SequenceEditor,
    target: SequenceSlot,
    onSaved: () -> Unit,
    copyTarget: MutableState<SequenceSlot?>,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = {
            copyTarget.value = null
            onNotice.attempt {
                // onSaved and the notice only run after copyTo returns normally, while copyTarget
                // is already null by then, whatever the outcome.
                editor.copyTo(target)
                onSaved()
                onNotice("Salinan tersimpan.")
            }
        },
        content = content,
    )
}
