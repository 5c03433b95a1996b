/*
 * Cleanup for a Compose disposable effect: it cancels any pending location request and running job
 * held in the shared states, then detaches the lifecycle observer from its owner.
 */
package id.garrilor.sholat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class QiblaPanelOnDispose(val owner: LifecycleOwner, val observer: LifecycleEventObserver, val requestState: MutableState<LocationRequest?>, val jobState: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        requestState.value?.cancel()
        jobState.value?.cancel()
        owner.lifecycle.removeObserver(observer)
    }
}
