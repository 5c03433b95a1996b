/*
 * Composable content for a text button that accepts a resume offer. A click clears the pending
 * offer, sets a reader key built from the slot parts and the home date, and switches to tab 6, all
 * through ResumeHelper.confirmResume. The click lambda is remembered and rebuilt when the reader
 * key state, slot, home model or tab state changes.
 */
package id.garrilor.sholat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2

internal class MainActivitySholatApp192(
    internal val readerKeyState: MutableState<String>,
    internal val sequenceSlot: SequenceSlot,
    internal val homeModel: HomeModel,
    internal val tabState: MutableIntState,
    internal val resumeOfferState: MutableState<SequenceSlot?>
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? = invoke(composer as Composer, (changed as Number).toInt())

    fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-686415653, changed, -1, "id.garrilor.sholat.MainActivity.SholatApp.<anonymous>.<anonymous> (MainActivity.kt:297)")
            }
            composer.startReplaceGroup(-1460339519)
            // Uses or rather than ||, so every changed call runs and the composer reads its slots
            // in the same order on each recomposition.
            val it = composer.changed(readerKeyState) or composer.changedInstance(sequenceSlot) or composer.changedInstance(homeModel) or composer.changed(tabState)
            val slot = sequenceSlot
            val home = homeModel
            val recreationKey = readerKeyState
            val tab = tabState
            val onDismiss = resumeOfferState
            var rememberedValue = composer.rememberedValue()
            if (it || rememberedValue == Composer.Empty) {
                rememberedValue = fun() {
                    ResumeHelper.confirmResume(slot, home, onDismiss, recreationKey, tab)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            val confirmResume = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            androidx.compose.material3.ButtonKt.TextButton(confirmResume, null, false, null, null, null, null, null, null, ComposableSingletonsMainActivityKt.lambda5, composer, 805306368, 510)
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }

    /**
     * Holds the click logic outside the lambda, so the remembered closure only forwards its
     * captured values.
     */
    companion object ResumeHelper {
        /**
         * The steps run in a fixed order: the offer is cleared first, then the key is written,
         * then the tab changes.
         */
        private fun confirmResume(
            slot: SequenceSlot,
            home: HomeModel,
            onDismiss: MutableState<SequenceSlot?>,
            recreationKey: MutableState<String>,
            tab: MutableIntState
        ) {
            onDismiss.setResumeOffer(null)
            // slot.parts plus the date text builds a new list, which is joined with "|". Parts
            // ["a", "b"] with date text D give "a|b|D", and empty parts give just D.
            recreationKey.setReaderKey((slot.parts + home.date.toString()).joinToString("|"))
            tab.setTab(6)
        }
    }
}
