/*
 * Column content that shows LocationSetup with two remembered callbacks. One reports schedule
 * changes through onScheduleChanged, and the other ends location setup through closeLocation. Each
 * callback is cached with remember and rebuilt only when its keyed input changes: store
 * for the first, activity and locationIntro for the second. This way LocationSetup sees stable
 * instances across recompositions. locationIntro is passed both as LocationSetup's first argument
 * and into the close callback.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LocationSheetContent(
    internal val locationIntro: Boolean,
    internal val store: SettingsStore,
    internal val activity: MainActivity,
    internal val preferences: MutableState<Preferences>,
    internal val refresh: MutableIntState,
    internal val cityDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val onScheduleChanged = remember(store) {
            // Only a different store instance forces a new callback. preferences and refresh stay
            // as they were captured when the callback was first built.
            LocationSheetScheduleCallback(store, preferences, refresh)
        }
        val closeLocation = remember(activity, locationIntro) {
            // Keyed on locationIntro too, so the callback never holds an old flag value.
            LocationSheetCloseCallback(locationIntro, activity, cityDialog)
        }
        // Arguments go in this order: the intro flag, then the schedule callback, then the close
        // callback.
        LocationSetup(locationIntro, onScheduleChanged, closeLocation)
    }
}
