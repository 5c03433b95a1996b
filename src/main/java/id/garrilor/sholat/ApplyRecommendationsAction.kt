/*
 * Adapts a two-argument function object to applyChosenReadings. It carries the activity, editor,
 * Compose states, coroutine scope and snackbar host captured at creation, so each call supplies
 * only the target slot and the chosen reading ids.
 */
package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApplyRecommendationsAction(
    val activity: MainActivity,
    val editor: SequenceEditor,
    val recommending: MutableState<Boolean>,
    val pendingState: MutableState<(() -> Unit)?>,
    val addingMoment: MutableState<Boolean>,
    val resumeOffer: MutableState<SequenceSlot?>,
    val tab: MutableIntState,
    val refresh: MutableIntState,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) : (WorshipSlot, List<String>) -> Unit {
    override fun invoke(target: WorshipSlot, ids: List<String>) = applyChosenReadings(activity, editor, recommending, pendingState, addingMoment, resumeOffer, tab, refresh, scope, snackbarHostState, target, ids)
}
