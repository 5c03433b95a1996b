/*
 * Shows the restart confirmation text in the theme's error colour, for use inside a Row.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RestartConfirmLabel(scheme: ColorScheme) =
    Text("Ya, Mulai Ulang", color = scheme.error)
