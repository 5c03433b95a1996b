/*
 * Suspending callback that sets the tab index state back to zero and ignores the coroutine scope
 * it receives.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

internal class TabResetAction(
    private val tab: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tab.intValue = 0
    }
}
