/*
 * Removes the stored lifecycle observer from the activity's lifecycle when Compose disposes the
 * effect that returned this result.
 */
package id.garrilor.sholat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposer(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
