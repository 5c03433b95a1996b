/*
 * Draws "more_vert" at 20dp in the outline color, larger and more muted than the 16dp primary
 * glyphs.
 */
package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun SequenceRowMoreIcon(
    scheme: ColorScheme,
) {
    Symbol("more_vert", size = 20.dp, tint = scheme.outline)
}
