/*
 * Composable content for a text button that accepts a resume offer. A click clears the pending
 * offer, sets a reader key built from the slot parts and the home date, and switches to tab 6, all
 * through ResumeHelper.confirmResume. The click lambda is remembered and rebuilt when the reader
 * key state, slot, home model or tab state changes.
 */
package id.garrilor.sholat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ResumeConfirmButton(
    internal val readerKeyState: MutableState<String>,
    internal val sequenceSlot: SequenceSlot,
    internal val homeModel: HomeModel,
    internal val tabState: MutableIntState,
    internal val resumeOfferState: MutableState<SequenceSlot?>
) {
    @Composable
    operator fun invoke() {
        val confirmResume = remember(readerKeyState, sequenceSlot, homeModel, tabState) {
            fun() {
                ResumeHelper.confirmResume(sequenceSlot, homeModel, resumeOfferState, readerKeyState, tabState)
            }
        }
        TextButton(confirmResume) { Text("Lanjutkan") }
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
            onDismiss.value = null
            // slot.parts plus the date text builds a new list, which is joined with "|". Parts
            // ["a", "b"] with date text D give "a|b|D", and empty parts give just D.
            recreationKey.value = (slot.parts + home.date.toString()).joinToString("|")
            tab.intValue = 6
        }
    }
}
