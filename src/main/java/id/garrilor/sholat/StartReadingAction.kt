package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything startReading needs (activity, slot, home model, resume offer state, editor, tab
 * state, scope, snackbar and reader key), so a handler can start reading a slot without arguments.
 */
internal class StartReadingAction(
    private val activity: MainActivity,
    private val slot: SequenceSlot,
    private val home: HomeModel,
    private val resumeOffer: MutableState<SequenceSlot?>,
    private val editor: SequenceEditor,
    private val tab: MutableIntState,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val readerKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed as objects, not as their current values, so any writes
        // startReading makes reach the same states that composables read.
        startReading(activity, slot, home, resumeOffer, editor, tab, scope, snackbar, readerKey)
    }
}
