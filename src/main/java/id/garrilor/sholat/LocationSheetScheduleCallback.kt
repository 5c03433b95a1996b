/*
 * Callback holding the store, preferences state and refresh counter. Each invocation calls
 * onScheduleChanged with them, so one instance can be remembered and reused.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LocationSheetScheduleCallback(
    internal val store: SettingsStore,
    internal val preferences: MutableState<Preferences>,
    internal val refresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        onScheduleChanged(store, preferences, refresh)
    }
}
