/*
 * Shows the completed items recorded in History for either one day or one Monday-to-Sunday week.
 * HistoryScreen keeps the mode flag and an anchor date in saveable state and derives the week's
 * Monday from the anchor. It fetches data only for the active view: history.day feeds a per-slot
 * list, and history.week feeds the grid drawn by Week. The arrow buttons move the anchor by one or
 * seven days and never past today, and the segmented row switches mode without resetting the
 * anchor.
 */
package id.garrilor.sholat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Indonesian locale used by every date pattern and day name on this screen, so month and weekday
 * names come out in Indonesian.
 */
private val indonesian: Locale = Locale.forLanguageTag("id-ID")

/**
 * Riwayat penyelesaian: harian (default) atau mingguan, dengan navigasi mundur dan maju
 * paling jauh sampai tanggal [today].
 */
@Composable
fun HistoryScreen(
    history: History,
    today: LocalDate,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    var weekly by rememberSaveable { mutableStateOf(false) }
    // The anchor is kept as an epoch-day Long in saveable state, so it survives recreation. It
    // starts at today only when nothing was saved, and both views read their date from it.
    var anchorEpochDay by rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    val anchor = LocalDate.ofEpochDay(anchorEpochDay)
    // Moves to the Monday of the anchor's Monday-to-Sunday week: a Sunday goes back six days and a
    // Monday stays put.
    val monday = anchor.with(DayOfWeek.MONDAY)
    val step = if (weekly) 7 else 1
    // Weekly mode allows going forward only while the shown week starts before the current week's
    // Monday, and daily mode only while the anchor is before today. For example, a weekly anchor
    // in the current week gives equal Mondays, so next is disabled.
    val canGoNext = if (weekly) monday < today.with(DayOfWeek.MONDAY) else anchor < today

    // Only the active mode computes its data, keyed on the week's Monday or the day, so exactly
    // one of weekMap and byDay is non-null.
    val weekMap = if (weekly) remember(monday) { history.week(monday) } else null
    val byDay = if (!weekly) remember(anchor) { history.day(anchor) } else null

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Switching mode only flips the flag, so the anchor day is kept and the weekly view
            // shows the week containing it.
            segmentContent(weekly) { weekly = it }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            val unit = if (weekly) "Minggu" else "Hari"
            // Going back has no lower bound, so any earlier day or week can be reached.
            IconButton(onClick = { anchorEpochDay -= step },
                modifier = Modifier.semantics { contentDescription = "$unit sebelumnya" }) {
                Symbol("chevron_left", size = 24.dp, tint = cs.primary)
            }
            Text(
                text = if (weekly) {
                    // The year is shown on the start date only when the week spans two years.
                    val startPattern = if (monday.year == monday.plusDays(6).year) "d MMM" else "d MMM yyyy"
                    monday.format(DateTimeFormatter.ofPattern(startPattern, indonesian)) + " \u2013 " +
                        monday.plusDays(6).format(DateTimeFormatter.ofPattern("d MMM yyyy", indonesian))
                } else anchor.format(
                    DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", indonesian)
                ),
                modifier = Modifier.weight(1f),
                color = cs.primary,
                style = MaterialTheme.typography.titleSmall,
                textAlign = TextAlign.Center,
            )
            // Clamping keeps the anchor from passing today when a weekly step overshoots. For
            // example, if the anchor is last week's Saturday and today is Tuesday, adding seven
            // lands after today and is cut back to today, which is still in the current week.
            IconButton(onClick = { anchorEpochDay = minOf(anchorEpochDay + step, today.toEpochDay()) },
                enabled = canGoNext,
                modifier = Modifier.semantics { contentDescription = "$unit berikutnya" }) {
                Symbol(
                    "chevron_right", size = 24.dp,
                    tint = if (canGoNext) cs.primary else cs.outlineVariant,
                )
            }
        }

        val isEmpty = (weekMap ?: byDay)!!.isEmpty()
        if (isEmpty) {
            Text("Belum ada item selesai yang tercatat.", color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }

        // Week draws nothing when the map is empty, so only the message above appears.
        weekMap?.let { Week(it, history) }
        byDay?.forEach { (slot, rows) ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(history.label(slot), color = cs.primary, style = MaterialTheme.typography.titleSmall)
                rows.forEach { r ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(cs.surfaceContainerLow, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Symbol("check_circle", size = 20.dp, tint = cs.primary)
                        Text(r.title, modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium)
                        // Check items show no count. Duration items show repetitions as minutes
                        // and other kinds as a count, so 15 reads "15 mnt" and 33 reads "33x".
                        if (r.kind != ItemKind.CHECK) {
                            val unit = if (r.kind == ItemKind.DURATION) " mnt" else "x"
                            Text("${r.repetitions}$unit", color = cs.secondary,
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }

        // The footnote is shown under both views.
        FinePrint(
            "Item tercatat setelah hitungannya penuh, ditandai selesai, atau timernya habis. Riwayat dibaca dari sesi di HP ini.",
        )
    }
}

/** Pilihan tampilan: "Harian" (weekly false) di kiri, "Mingguan" di kanan. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.segmentContent(weekly: Boolean, onChange: (Boolean) -> Unit) {
    // Index 0 is daily and index 1 is weekly, so a button is selected when weekly equals (index ==
    // 1). itemShape(index, 2) rounds only the outer corners of the pair.
    listOf("Harian", "Mingguan").forEachIndexed { index, label ->
        SegmentedButton(selected = weekly == (index == 1), onClick = { onChange(index == 1) },
            shape = SegmentedButtonDefaults.itemShape(index, 2)) { Text(label) }
    }
}

/** Mingguan: baris singkatan hari Sn-Mg, lalu per slot daftar item dengan penanda hari dikerjakan. */
@Composable
private fun Week(map: Map<SequenceSlot, List<History.WeekItem>>, history: History) {
    val cs = MaterialTheme.colorScheme
    // The abbreviations are Monday-first so they line up with DayOfWeek.entries, which drives the
    // dot columns below.
    val dayLetter = listOf("Sn", "Sl", "Rb", "Km", "Jm", "Sb", "Mg")
    if (map.isEmpty()) return
    // The header row is hidden from accessibility services because each item row carries its own
    // full description.
    Row(
        modifier = Modifier.clearAndSetSemantics {},
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer mirrors the weighted title in each item row, so each 28 dp letter
        // sits above its 28 dp dot column.
        Spacer(modifier = Modifier.weight(1f))
        dayLetter.forEach {
            Text(it, modifier = Modifier.width(28.dp), color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
        }
    }
    map.forEach { (slot, rows) ->
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(history.label(slot), color = cs.primary, style = MaterialTheme.typography.titleSmall)
            rows.forEach { r ->
                Row(
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics {
                        // The spoken description lists the done days in Monday-to-Sunday order,
                        // whatever order r.days holds them in, using full Indonesian day names.
                        contentDescription = "${r.title}, dikerjakan " +
                            DayOfWeek.entries.filter { it in r.days }
                                .joinToString(", ") { it.getDisplayName(TextStyle.FULL, indonesian) }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(r.title, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    DayOfWeek.entries.forEach { d ->
                        Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                            // A filled circle marks a day the item was done and an outlined circle
                            // marks a day it was not, so every row always shows seven markers.
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .then(
                                        if (d in r.days) Modifier.background(cs.primary, CircleShape)
                                        else Modifier.border(1.dp, cs.outlineVariant, CircleShape),
                                    ),
                            )
                        }
                    }
                }
            }
        }
    }
}
