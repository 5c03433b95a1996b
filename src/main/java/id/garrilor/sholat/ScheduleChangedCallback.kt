/*
 * Zero-argument callback that forwards the captured settings store, preferences state and refresh
 * counter to onScheduleChanged each time it is invoked.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScheduleChangedCallback(
    internal val store: SettingsStore,
    internal val preferences: MutableState<Preferences>,
    internal val refresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        onScheduleChanged(store, preferences, refresh)
    }
}
