/*
 * Builds and draws a Ramadan month timetable of imsak and prayer times. Imsakiyah.rows turns a
 * RamadanMonth and Preferences into one ImsakiyahRow per day, with times already formatted as
 * text. ImsakiyahScreen shows an explanatory card above a table of those rows and highlights the
 * row whose date equals today. TableRow draws one line of fixed-width, centered cells. Column
 * widths are measured once from sample text, so the header and every data row share the same width
 * list and their columns line up.
 */
package id.garrilor.sholat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.PaddingValues
import java.time.LocalDate
import java.util.Locale

/** Ramadan month view — daily imsak and prayer times, in the chosen city's local time. */
object Imsakiyah {

    /**
     * Day indexes run from 0 until month.length, so dates start at month.start and the shown day
     * number is 1-based. For example, index 0 gives day 1 on month.start. A missing imsak or a
     * missing prayer produces an em dash instead of a time.
     */
    fun rows(month: RamadanMonth, preferences: Preferences): List<ImsakiyahRow> {
        // Instants are rendered in the chosen city's zone, not the device's, so the table matches
        // the city named in the card.
        val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(preferences.city.zoneId)
        return (0 until month.length).map { day ->
            val date = month.start.plusDays(day.toLong())
            // The day's schedule is computed once and then searched per prayer. The times list
            // follows Prayer.entries order with one entry per prayer, matching the header columns
            // after the first three.
            val schedule = PrayerSchedule.day(date, preferences)
            ImsakiyahRow(
                day + 1,
                date,
                PrayerSchedule.imsak(date, preferences)?.let { formatter.format(it.at) } ?: "—",
                Prayer.entries.map { prayer ->
                    schedule.firstOrNull { it.prayer == prayer }?.let { formatter.format(it.at) } ?: "—"
                },
            )
        }
    }
}

/**
 * Used for the day and month names in both the card's date and the table's short dates.
 */
private val indonesian: Locale = Locale.forLanguageTag("id-ID")

@Composable
fun ImsakiyahScreen(
    month: RamadanMonth,
    rows: List<ImsakiyahRow>,
    today: LocalDate,
    city: String,
    correction: Int,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceContainerLow, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Symbol("nightlight", tint = colors.tertiary, size = 18.dp)
                Text(
                    "Perkiraan 1 Ramadan ${month.year} H: ${month.start.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", indonesian))}",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.primary,
                )
            }
            // "%+d" yields "+2", "-1" or "+0", and the replace turns "+0" into a plain "0", so a
            // zero correction shows without a sign.
            Text(
                "Umm al-Qura dengan koreksi ${"%+d".format(correction).replace("+0", "0")} hari. " +
                    "Awal Ramadan resmi ditetapkan sidang isbat; bila berbeda, atur koreksi Hijriah.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
            Text(
                "Jadwal untuk $city. Imsak 10 menit sebelum Subuh; Subuh 20°, Isya 18°, koreksi menit tiap waktu ikut dipakai.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
            TextButton(
                onClick = onSettings,
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) { Text("♥ PILIH PRESET", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge) }
        }
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = colors.surfaceContainerLowest,
            shadowElevation = 1.dp,
        ) {
            // BoxWithConstraints supplies maxWidth, which decides how spare space is shared among
            // columns or whether the table scrolls.
            BoxWithConstraints {
                val headers = listOf("Ke", "Tanggal", "Imsak") + Prayer.entries.map { it.displayName }
                val style = MaterialTheme.typography.labelSmall
                val cellStyle = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                )
                val measurer = rememberTextMeasurer()
                val density = LocalDensity.current
                fun widthOf(text: String, style: TextStyle): Dp =
                    with(density) { measurer.measure(text, style, softWrap = false, maxLines = 1).size.width.toDp() }

                // Each column is as wide as its header or its widest sample value.
                val widths = headers.mapIndexed { column, header ->
                    val samples = when (column) {
                        // Only two digits are needed, since a day number is at most the month
                        // length.
                        0 -> listOf("30")
                        // Both the "Hari ini" label and a long short date are measured, because
                        // today's row swaps its date for that label.
                        1 -> listOf("Hari ini", "30 Mar")
                        else -> listOf("00:00")
                    }
                    // The cell style uses tabular digits, so "00:00" is as wide as any time.
                    maxOf(widthOf(header, style), samples.maxOf { widthOf(it, cellStyle) })
                }
                val natural = widths.fold(0.dp) { sum, width -> sum + width }
                // Spare width is split evenly across columns. For example, a natural width of
                // 320dp in 360dp with 8 columns gives 5dp extra per column. It can be negative
                // when the table is wider than the space.
                val extra = (maxWidth - natural) / widths.size
                // Each column always gets at least 4dp of padding, even when that pushes the total
                // past maxWidth.
                val columnWidths = widths.map { width -> width + extra.coerceAtLeast(4.dp) }
                val scrollState = rememberScrollState()
                // The 4dp threshold here must stay equal to the minimum used just above. When the
                // minimum was forced, the table is wider than maxWidth, so horizontal scrolling
                // turns on.
                Column(
                    modifier = if (extra < 4.dp) Modifier.horizontalScroll(scrollState) else Modifier,
                ) {

                TableRow(
                    Modifier
                        .background(colors.surfaceContainerHigh)
                        .padding(vertical = 10.dp),
                    columnWidths,
                    headers,
                    style,
                    colors.onSurfaceVariant,
                )

                rows.forEach { row ->
                    val isToday = row.date == today
                    // Today's highlight takes priority over striping. Among the other rows, even
                    // day numbers get a tinted background.
                    val bg = when {
                        isToday -> colors.secondaryContainer
                        row.day % 2 == 0 -> colors.surfaceContainerLow
                        else -> Color.Transparent
                    }
                    // The cell order (day, date or label, imsak, then times) must match the
                    // headers, because cells are paired with columnWidths by index.
                    val cells = listOf(
                        row.day.toString(),
                        if (isToday) "Hari ini" else row.date.format(DateTimeFormatter.ofPattern("d MMM", indonesian)),
                        row.imsak,
                    ) + row.times
                    // Merged semantics make a screen reader announce each row as one item. Indexes
                    // 2 and 6 are drawn bold in the primary color: index 2 is the imsak cell and
                    // index 6 is the fourth entry of row.times.
                    TableRow(
                        Modifier
                            .background(bg)
                            .semantics(mergeDescendants = true) {}
                            .padding(vertical = 10.dp),
                        columnWidths,
                        cells,
                        MaterialTheme.typography.bodySmall.copy(
                            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                            fontFeatureSettings = "tnum",
                        ),
                        colors.onSurface,
                        setOf(2, 6),
                        colors.primary,
                    )
                }
                }
            }
        }
    }
}

@Composable
private fun TableRow(
    modifier: Modifier,
    widths: List<Dp>,
    cells: List<String>,
    style: TextStyle,
    color: Color,
    highlighted: Set<Int> = emptySet(),
    highlightColor: Color = color,
) {
    // Each cell takes its width from widths by the same index, so a row must not have more cells
    // than widths.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        cells.forEachIndexed { i, c ->
            val bold = i in highlighted
            // A highlighted cell changes both its color and its weight. Since highlightColor
            // defaults to color, a highlight without a color only changes the weight.
            Text(
                c,
                modifier = Modifier.width(widths[i]),
                color = if (bold) highlightColor else color,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = if (bold) style.copy(fontWeight = FontWeight.Bold) else style,
            )
        }
    }
}
