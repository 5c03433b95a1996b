/*
 * Packages the activity, recommending flag, refresh counter, coroutine scope and snackbar into a
 * no-argument callback. Each call passes exactly those captured values to skipRecommendations.
 */
package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SkipRecommendationsAction(
    private val activity: MainActivity,
    private val recommending: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        skipRecommendations(activity, recommending, refresh, scope, snackbar)
    }
}
