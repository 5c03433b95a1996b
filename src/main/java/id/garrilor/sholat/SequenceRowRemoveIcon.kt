/*
 * Draws the "remove" symbol at 16dp in the primary color, the same size and tint as the add icon.
 */
package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun SequenceRowRemoveIcon(
    scheme: ColorScheme,
) {
    Symbol("remove", size = 16.dp, tint = scheme.primary)
}
