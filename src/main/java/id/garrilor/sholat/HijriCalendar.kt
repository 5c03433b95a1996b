/*
 * Converts civil dates to Hijri dates with java.time's Hijrah chronology after shifting them by a
 * whole-day correction. It uses the shifted date both to build a readable label and to find the
 * Ramadan to show.
 */
package id.garrilor.sholat

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

object HijriCalendar {
    private val months = listOf(
        "Muharram",
        "Safar",
        "Rabiul Awal",
        "Rabiul Akhir",
        "Jumadil Awal",
        "Jumadil Akhir",
        "Rajab",
        "Sya'ban",
        "Ramadan",
        "Syawal",
        "Dzulqa'dah",
        "Dzulhijjah"
    )

    /**
     * A correction of 1 gives tomorrow's Hijri date for today. Dates outside the range the
     * chronology supports make HijrahDate.from throw DateTimeException.
     */
    fun date(civil: LocalDate, correction: Int): HijrahDate =
        HijrahDate.from(civil.plusDays(correction.toLong()))

    fun label(civil: LocalDate, correction: Int): String {
        val hijri = date(civil, correction)
        val day = hijri.get(ChronoField.DAY_OF_MONTH)
        val month = months[hijri.get(ChronoField.MONTH_OF_YEAR) - 1]
        val year = hijri.get(ChronoField.YEAR)
        // Example: 1 Ramadan 1446 with month 9 gives months[8], so the result is "1 Ramadan 1446
        // H".
        return "$day $month $year H"
    }

    fun ramadan(civil: LocalDate, correction: Int): RamadanMonth {
        val current = date(civil, correction)
        // After Ramadan (month 9) has passed, target next Hijri year's Ramadan
        val year = current.get(ChronoField.YEAR) +
            if (current.get(ChronoField.MONTH_OF_YEAR) > 9) 1 else 0
        val start = HijrahDate.of(year, 9, 1)
        // Subtracting the correction undoes the shift, so date(start, correction) is 1 Ramadan.
        // During Ramadan itself, this gives the current month. The third value is the month's
        // length in days, 29 or 30.
        return RamadanMonth(
            year,
            LocalDate.from(start).minusDays(correction.toLong()),
            start.lengthOfMonth()
        )
    }
}
