/*
 * Binds an editor, a slot and tab state into a no-argument callback that calls openEditor with
 * them.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableIntState

internal class OpenEditorAction(
    private val editor: SequenceEditor,
    private val slot: SequenceSlot,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        openEditor(editor, slot, tab)
    }
}
