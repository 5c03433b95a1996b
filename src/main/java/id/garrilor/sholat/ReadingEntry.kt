/*
 * Holds one item's text fields, repetition count and weekdays; defaults give a random entryId,
 * availability, READING kind and all seven days.
 */
package id.garrilor.sholat

import java.time.DayOfWeek
import java.util.UUID

data class ReadingEntry(
    val contentId: String,
    val contentVersion: String,
    val title: String,
    val arabic: String,
    val latin: String,
    val translation: String,
    val reference: String,
    val repetitions: Int,
    val entryId: String = UUID.randomUUID().toString(),
    val available: Boolean = true,
    val kind: ItemKind = ItemKind.READING,
    val days: Set<DayOfWeek> = DayOfWeek.entries.toSet()
) {
    companion object {
        fun activity(title: String, kind: ItemKind, target: Int = 1): ReadingEntry {
            // Only non-reading kinds are accepted; READING throws IllegalArgumentException.
            require(kind != ItemKind.READING)
            // Text fields stay empty; for CHECK the target is ignored, e.g. target 5 still gives
            // repetitions 1.
            return ReadingEntry(
                "",
                "",
                title.trim(),
                "",
                "",
                "",
                "",
                if (kind == ItemKind.CHECK) 1 else target,
                kind = kind
            )
        }
    }
}
