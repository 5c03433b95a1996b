/*
 * Adapts a two-argument function object to handleWorshipSlots. It carries the activity, editor,
 * Compose states, coroutine scope and snackbar host captured at creation, so each call supplies
 * only the slot and its parts.
 */
package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class MainActivityExternalSyntheticLambda26(
    val activity: MainActivity,
    val editor: SequenceEditor,
    val booleanState: MutableState<Boolean>,
    val pendingState: MutableState<(() -> Unit)?>,
    val otherBooleanState: MutableState<Boolean>,
    val slotState: MutableState<SequenceSlot?>,
    val intState: MutableIntState,
    val otherIntState: MutableIntState,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) : Function2<Any?, Any?, Any?> {
    /**
     * Casts the untyped arguments to WorshipSlot and List<String>. Any other argument type throws
     * ClassCastException before handleWorshipSlots runs.
     */
    override fun invoke(slot: Any?, parts: Any?): Any? = handleWorshipSlots(activity, editor, booleanState, pendingState, otherBooleanState, slotState, intState, otherIntState, scope, snackbarHostState, slot as WorshipSlot, parts as List<String>)
}
