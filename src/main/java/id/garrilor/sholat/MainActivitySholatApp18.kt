/*
 * Column content that shows LocationSetup with two remembered callbacks. One reports schedule
 * changes through onScheduleChanged, and the other ends location setup through closeLocation. Each
 * callback is cached in its own replace group and rebuilt only when its keyed input changes: store
 * for the first, activity for the second. This way LocationSetup sees stable instances across
 * recompositions. locationIntro is passed both as LocationSetup's first argument and into the
 * close callback.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function3

internal class MainActivitySholatApp18(
    internal val locationIntro: Boolean,
    internal val store: SettingsStore,
    internal val activity: MainActivity,
    internal val preferences: MutableState<Preferences>,
    internal val refresh: MutableIntState,
    internal val cityDialog: MutableState<Boolean>
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Untyped entry point that casts the scope, composer and flags, then delegates to the typed
     * overload.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?) {
        invoke(scope as ColumnScope, composer as Composer, (changed as Number).toInt())
    }

    fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // The flags here also describe the ColumnScope parameter. The body is skipped only when
        // they report no change and the composer allows skipping.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-1527520158, changed, -1, "id.garrilor.sholat.MainActivity.SholatApp.<anonymous> (MainActivity.kt:290)")
            }
            val finished = locationIntro
            composer.startReplaceGroup(-576102765)
            val storeChanged = composer.changedInstance(store)
            val schedule = store
            val preferencesState = preferences
            val refreshState = refresh
            var rememberedValue = composer.rememberedValue()
            // Only a different store instance forces a new callback. preferences and refresh stay
            // as they were captured when the callback was first built.
            if (storeChanged || rememberedValue == Composer.Empty) {
                rememberedValue = MainActivitySholatApp1811(schedule, preferencesState, refreshState)
                composer.updateRememberedValue(rememberedValue)
            }
            val onScheduleChanged = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-576102097)
            val activityChanged = composer.changed(activity)
            val completed = locationIntro
            val completedActivity = activity
            val cityDialogState = cityDialog
            var rememberedValue2 = composer.rememberedValue()
            // Keyed on activity only, so a change to locationIntro alone keeps the earlier
            // callback holding the old flag value.
            if (activityChanged || rememberedValue2 == Composer.Empty) {
                rememberedValue2 = MainActivitySholatApp182(completed, completedActivity, cityDialogState)
                composer.updateRememberedValue(rememberedValue2)
            }
            val closeLocation = rememberedValue2 as Function0<Unit>
            composer.endReplaceGroup()
            // Arguments go in this order: finished, then the schedule callback, then the close
            // callback.
            LocationModesKt.LocationSetup(finished, onScheduleChanged, closeLocation, composer, 6)
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }
}
