/*
 * Zero-argument callback that passes the captured locationIntro flag, activity and city dialog
 * state to closeLocation when invoked.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableState

internal class CloseLocationCallback(
    internal val locationIntro: Boolean,
    internal val activity: MainActivity,
    internal val cityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeLocation(locationIntro, activity, cityDialog)
    }
}
