/*
 * Cleanup for a compass Compose effect: it hands the unregister reference, the registration flag
 * and the heading and accuracy states to stopCompass. It then removes the lifecycle observer, so
 * the observer receives no further events.
 */
package id.garrilor.sholat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class RememberCompassOnDispose(val owner: LifecycleOwner, val observer: LifecycleEventObserver, val unregister: Ref.ObjectRef<(() -> Unit)?>, val registered: MutableState<Boolean>, val heading: MutableState<Double?>, val accuracy: MutableIntState) : DisposableEffectResult {
    override fun dispose() {
        stopCompass(unregister, registered, heading, accuracy)
        owner.lifecycle.removeObserver(observer)
    }
}
