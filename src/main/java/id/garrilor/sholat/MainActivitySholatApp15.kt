/*
 * Composable content for a text button whose click does only one thing: it closes the account
 * dialog by passing false to setAccountDialog.
 */
package id.garrilor.sholat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2

internal class MainActivitySholatApp15(internal val accountDialogState: MutableState<Boolean>) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? = invoke(composer as Composer, (changed as Number).toInt())

    fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(83186826, changed, -1, "id.garrilor.sholat.MainActivity.SholatApp.<anonymous> (MainActivity.kt:287)")
            }
            // The replace group gives the cached lambda its own slot in the composition, separate
            // from the button's content.
            composer.startReplaceGroup(-576110919)
            val dialogState = accountDialogState
            var rememberedValue = composer.rememberedValue()
            // No inputs are checked here, so the lambda is built once on first composition and
            // reused afterwards. It only captures the same state object.
            if (rememberedValue == Composer.Empty) {
                rememberedValue = fun() {
                    dialogState.setAccountDialog(false)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            val setAccountDialog = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            // lambda2 provides the button label, and the remembered lambda is the click handler.
            androidx.compose.material3.ButtonKt.TextButton(setAccountDialog, null, false, null, null, null, null, null, null, ComposableSingletonsMainActivityKt.lambda2, composer, 805306374, 510)
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }
}
