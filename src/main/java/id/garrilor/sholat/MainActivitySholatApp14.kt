/*
 * Composable content for a text button that closes the account dialog and then asks guard, with
 * editor and pendingState, to switch to tab 5. The click handler is remembered and rebuilt only
 * when editor or tabState changes, so recompositions reuse one lambda instance.
 */
package id.garrilor.sholat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2

internal class MainActivitySholatApp14(
    internal val editor: SequenceEditor,
    internal val tabState: MutableIntState,
    internal val accountDialogState: MutableState<Boolean>,
    internal val pendingState: MutableState<() -> Unit>
) : Function2<Any?, Any?, Any?> {
    /**
     * Untyped entry point that casts to Composer and Int flags, then delegates to the typed
     * overload.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = invoke(composer as Composer, (changed as Number).toInt())

    fun invoke(composer: Composer, changed: Int) {
        // Runs the body unless the changed flags report no change and the composer allows
        // skipping. In that case skipToGroupEnd keeps the earlier output.
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-1845745400, changed, -1, "id.garrilor.sholat.MainActivity.SholatApp.<anonymous> (MainActivity.kt:286)")
            }
            composer.startReplaceGroup(-576114836)
            // accountDialogState and pendingState are not part of this key, so the remembered
            // lambda keeps the instances it saw when it was built.
            val it = composer.changedInstance(editor) or composer.changed(tabState)
            val tab = tabState
            val account = accountDialogState
            val sequence = editor
            val pending = pendingState
            var rememberedValue = composer.rememberedValue()
            if (it || rememberedValue == Composer.Empty) {
                rememberedValue = fun() {
                    // The dialog is closed before guard is called, so it is hidden whatever guard
                    // then does with the tab change.
                    account.setAccountDialog(false)
                    guard(sequence, pending) { tab.setTab(5) }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            val setTab = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            androidx.compose.material3.ButtonKt.TextButton(setTab, null, false, null, null, null, null, null, null, ComposableSingletonsMainActivityKt.lambda1, composer, 805306368, 510)
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }
}
