package id.garrilor.sholat

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * History of readings done, per slot and per day. A reading counts as done when its count in the
 * slot's session reached its repetition target.
 */
class History(private val service: WorshipService) {

    /** Display label for a slot. */
    fun label(slot: SequenceSlot): String = service.label(slot)

    /** Readings done on a calendar day, grouped by slot. Slots with nothing done are omitted. */
    fun day(date: LocalDate): Map<SequenceSlot, List<ReadingEntry>> =
        service.allSlots()
            .associateWith { slot ->
                service.session(slot, date)
                    ?.let { s -> s.items.filterIndexed { i, item -> s.counts[i] >= item.repetitions } }
                    .orEmpty()
            }
            .filterValues { it.isNotEmpty() }

    data class WeekItem(val title: String, val days: Set<DayOfWeek>)

    /** For a Monday-starting week: per slot, each reading and the weekdays it was done. */
    fun week(monday: LocalDate): Map<SequenceSlot, List<WeekItem>> {
        /**
         * Seven consecutive dates give seven distinct weekdays, so no key collides, and the map
         * keeps Monday-to-Sunday order.
         */
        val dayCompletions = (0L..6L).map { monday.plusDays(it) }.associate { it.dayOfWeek to day(it) }
        /**
         * Entries group by id across days. The title comes from the latest day the entry was done,
         * and each weekday appears once in its set.
         */
        return service.allSlots().associateWith { slot ->
            dayCompletions.flatMap { (weekday, map) -> map[slot].orEmpty().map { it to weekday } }
                .groupBy { it.first.entryId }
                .map { (_, pairs) -> WeekItem(pairs.last().first.title, pairs.map { it.second }.toSet()) }
        }.filterValues { it.isNotEmpty() }
    }
}
