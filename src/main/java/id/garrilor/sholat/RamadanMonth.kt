/*
 * Describes a Ramadan month by its start date and length in days, with both bounds inclusive.
 */
package id.garrilor.sholat

import java.time.LocalDate

data class RamadanMonth(val year: Int, val start: LocalDate, val length: Int) {
    val end: LocalDate
        get() = start.plusDays((length - 1).toLong())

    fun contains(date: LocalDate): Boolean = !date.isAfter(end) && !date.isBefore(start)

    /**
     * Day numbers start at 1: the start date gives 1, and with length 30 the end date gives 30.
     */
    fun day(date: LocalDate): Int? = if (contains(date)) {
        (date.toEpochDay() - start.toEpochDay() + 1L).toInt()
    } else {
        null
    }
}
