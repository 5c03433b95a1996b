/*
 * Supplies composable content that draws the activity's SholatApp composable.
 */
package id.garrilor.sholat

import androidx.compose.runtime.Composable

internal class OnCreateContent(
    private val activity: MainActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        activity.SholatApp()
    }
}
