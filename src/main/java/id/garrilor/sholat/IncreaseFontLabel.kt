/*
 * Shows the "A+" label as a Text in the theme's large label style, coloured with the scheme's
 * onSurface.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the "A+" text button. */
internal class IncreaseFontLabel(
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Typography comes from the current MaterialTheme, while the colour comes from the scheme
        // passed in.
        val labelStyle = MaterialTheme.typography.labelLarge
        Text(
            text = "A+",
            color = scheme.onSurface,
            style = labelStyle,
        )
    }
}
