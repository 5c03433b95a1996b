package id.garrilor.sholat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QiblaPanelLocationLabel(val busy: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        // Skips the body when the change flags show no new input and the composer allows skipping.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1502984230, i, -1, "id.garrilor.sholat.QiblaPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (QiblaScreen.kt:184)")
            }
            // Row content is icon, 8 dp gap, then label.
            Symbol_EfRbmQ0("my_location", null, 18.dp, 0L, composer, 390, 10)
            Spacer(Modifier.width(8.dp), composer, 6)
            // The label switches with qiblaPanelBusy: "searching for location" while busy,
            // otherwise "update location".
            Text__4IGK_g(if (qiblaPanelBusy(busy)) "Mencari lokasi…" else "Perbarui lokasi", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
