/*
 * Turns save into a one-argument callback. The store, scheduler, preferences state, refresh
 * counter, scope and snackbar are fixed at construction, so each call only provides the new
 * Preferences value.
 */
package id.garrilor.sholat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Hands the given preferences to save. */
internal class PreferencesSaver(
    private val store: SettingsStore,
    private val scheduler: AlarmScheduler,
    private val preferences: MutableState<Preferences>,
    private val refresh: MutableIntState,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Preferences) -> Unit {
    /**
     * The incoming prefs goes last, after the captured values, in the order save expects.
     */
    override fun invoke(prefs: Preferences) {
        save(store, scheduler, preferences, refresh, scope, snackbar, prefs)
    }
}
