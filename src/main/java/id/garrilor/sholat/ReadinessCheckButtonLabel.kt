/*
 * Renders the stored label as plain text; it is called with the RowScope of its hosting row.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReadinessCheckButtonLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(label)
    }
}
