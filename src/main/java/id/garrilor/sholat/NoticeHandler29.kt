/*
 * Forwards each message string to notice, along with the coroutine scope and snackbar host
 * captured at construction.
 */
package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class NoticeHandler29(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(message: String) {
        notice(scope, snackbar, message)
    }
}
