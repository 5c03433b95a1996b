/*
 * Composable text that reports how far the reading session got on its current entry, with the home
 * date formatted in Indonesian. With no session it shows an empty string.
 */
package id.garrilor.sholat

import androidx.compose.runtime.Composer
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.functions.Function2

internal class MainActivitySholatApp194(
    internal val readingSession: ReadingSession?,
    internal val homeModel: HomeModel
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any? = invoke(composer as Composer, (changed as Number).toInt())

    fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0x3) != 0x2 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(739263862, changed, -1, "id.garrilor.sholat.MainActivity.SholatApp.<anonymous>.<anonymous> (MainActivity.kt:295)")
            }
            val session = readingSession
            val home = homeModel
            // Saved progress of the current entry, shown with the session date
            val text: String? = if (session != null) {
                // Both the counts list and the items list are read at session.index. For example,
                // count 3 with repetitions 33 gives "Progres 3/33".
                val count = session.counts[session.index]
                val repetitions = session.items[session.index].repetitions
                // The pattern gives day, full month name and year, and the id-ID locale makes the
                // month names Indonesian.
                val date = home.date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("id-ID")))
                "Progres $count/$repetitions tersimpan untuk $date."
            } else {
                null
            }
            // A null text falls back to an empty string, so the Text is still emitted and the
            // composition keeps the same shape.
            androidx.compose.material3.TextKt.Text__4IGK_g(text ?: "", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }
}
