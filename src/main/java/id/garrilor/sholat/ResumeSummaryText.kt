/*
 * Composable text that reports how far the reading session got on its current entry, with the home
 * date formatted in Indonesian. With no session it shows an empty string.
 */
package id.garrilor.sholat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.format.DateTimeFormatter
import java.util.Locale

// The text of the resume dialog ("Sesi Belum Selesai") in MainActivity.
@Composable
internal fun ResumeSummary(session: ReadingSession?, home: HomeModel) = ResumeSummaryText(session, home)()

internal class ResumeSummaryText(
    internal val readingSession: ReadingSession?,
    internal val homeModel: HomeModel
) {
    @Composable
    operator fun invoke() {
        val session = readingSession
        // Saved progress of the current entry, shown with the session date
        val text: String? = if (session != null) {
            // Both the counts list and the items list are read at session.index. For example,
            // count 3 with repetitions 33 gives "Progres 3/33".
            val count = session.counts[session.index]
            val repetitions = session.items[session.index].repetitions
            // The pattern gives day, full month name and year, and the id-ID locale makes the
            // month names Indonesian.
            val date = homeModel.date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("id-ID")))
            "Progres $count/$repetitions tersimpan untuk $date."
        } else {
            null
        }
        // A null text falls back to an empty string, so the Text is still emitted and the
        // composition keeps the same shape.
        Text(text ?: "")
    }
}
