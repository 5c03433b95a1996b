/*
 * Draws the "info" symbol through RowSymbol, coloured by the scheme's surfaceContainerHigh and
 * onSurfaceVariant colours given at construction.
 */
package id.garrilor.sholat

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

internal class ReadinessInfoSymbol(
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        RowSymbol(
            "info",
            scheme.surfaceContainerHigh,
            scheme.onSurfaceVariant,
        )
    }
}
