/*
 * Ends a Compose DisposableEffect by clearing the view's keep-screen-on flag once the effect is
 * disposed.
 */
package id.garrilor.sholat

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal fun DisposableEffectScope.KeepScreenOnDisposable(view: View): DisposableEffectResult =
    onDispose { view.keepScreenOn = false }
