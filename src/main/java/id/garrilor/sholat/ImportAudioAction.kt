package id.garrilor.sholat

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the picked audio on the IO dispatcher, shows the resulting message,
 * then clears the importing flag and bumps the refresh counter.
 */
internal class ImportAudioAction(
    private val importing: MutableState<Boolean>,
    private val activity: MainActivity,
    private val uri: Uri,
    private val store: SettingsStore,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(outer: CoroutineScope) {
        importing.value = true
        // Only the import runs on IO; the state writes before and after it run in the caller's
        // context.
        val result = withContext(Dispatchers.IO) { AudioImporter(activity, uri, store)(this) }
        notice(scope, snackbar, result)
        importing.value = false
        // Bumped after the flag clears, e.g. 3 becomes 4, so observers see a new value.
        refresh.intValue = refresh.intValue + 1
    }
}
