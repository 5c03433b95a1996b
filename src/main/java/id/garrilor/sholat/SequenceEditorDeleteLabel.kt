/*
 * Shows "Hapus" in the scheme's error color, as a RowScope extension so it fits button content.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SequenceEditorDeleteLabel(
    scheme: ColorScheme,
) {
    Text("Hapus", color = scheme.error)
}
