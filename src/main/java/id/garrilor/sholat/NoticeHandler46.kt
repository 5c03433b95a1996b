/*
 * Wraps notice as a one-argument callback that passes each message with its captured scope and
 * snackbar host.
 */
package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class NoticeHandler46(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        notice(scope, snackbar, message)
    }
}
