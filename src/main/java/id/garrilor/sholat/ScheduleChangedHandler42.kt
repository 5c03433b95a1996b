/*
 * Has the same body as ScheduleChangedHandler32: each call hands the captured store, preferences
 * state and refresh counter to onScheduleChanged.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScheduleChangedHandler42(
    private val store: SettingsStore,
    private val preferences: MutableState<Preferences>,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        onScheduleChanged(store, preferences, refresh)
    }
}
