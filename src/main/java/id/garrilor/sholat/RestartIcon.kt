/*
 * Passes "restart_alt" to Symbol at 22 dp, tinted with the theme's error colour.
 */
package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun RestartIcon(scheme: ColorScheme) {
    Symbol("restart_alt", size = 22.dp, tint = scheme.error)
}
