/*
 * Wraps onScheduleChanged as a no-argument callback; each call passes the captured store,
 * preferences state and refresh counter unchanged.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScheduleChangedHandler32(
    private val store: SettingsStore,
    private val preferences: MutableState<Preferences>,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        onScheduleChanged(store, preferences, refresh)
    }
}
