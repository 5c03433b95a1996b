/*
 * Renders the content of a location-refresh row: a location symbol, an 8 dp gap and a label that
 * reads the shared busy state. Because the label reads that state, it recomposes whenever busy
 * changes.
 */
package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QiblaPanelLocationLabel(val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Symbol("my_location", size = 18.dp)
        Spacer(Modifier.width(8.dp))
        // The label switches with busy: "searching for location" while busy,
        // otherwise "update location".
        Text(if (busy.value) "Mencari lokasi…" else "Perbarui lokasi")
    }
}
