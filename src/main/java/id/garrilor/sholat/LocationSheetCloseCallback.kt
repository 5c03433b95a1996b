/*
 * Callback that calls closeLocation with the captured locationIntro flag, activity and city dialog
 * state on every invocation.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableState

internal class LocationSheetCloseCallback(
    internal val locationIntro: Boolean,
    internal val activity: MainActivity,
    internal val cityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeLocation(locationIntro, activity, cityDialog)
    }
}
