/*
 * Computes daily prayer times for a fixed list of cities with the adhan library, and derives imsak
 * and sahur reminders from the SUBUH time. day() produces the events for one local date, and every
 * other method scans a run of dates through it, starting the day before today in the city's zone.
 * The next* methods take what was already delivered, extend their scan past the latest delivered
 * date, and skip those entries. shouldDeliver checks a fired alarm against its expected time in
 * milliseconds.
 */
package id.garrilor.sholat

import com.batoulapps.adhan.CalculationParameters
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Each city carries latitude, longitude and the zone ID used to decide which local date an instant
 * falls on.
 */
val cities: List<City> =
    listOf(
        City("Jakarta", -6.2088, 106.8456, "Asia/Jakarta"),
        City("Bandung", -6.9175, 107.6191, "Asia/Jakarta"),
        City("Semarang", -6.9667, 110.4167, "Asia/Jakarta"),
        City("Tegal", -6.8694, 109.1402, "Asia/Jakarta"),
        City("Slawi", -6.9817, 109.1407, "Asia/Jakarta"),
        City("Yogyakarta", -7.7956, 110.3695, "Asia/Jakarta"),
        City("Surabaya", -7.2575, 112.7521, "Asia/Jakarta"),
        City("Medan", 3.5952, 98.6722, "Asia/Jakarta"),
        City("Banda Aceh", 5.5483, 95.3238, "Asia/Jakarta"),
        City("Padang", -0.9471, 100.4172, "Asia/Jakarta"),
        City("Denpasar", -8.6500, 115.2167, "Asia/Makassar"),
        City("Makassar", -5.1477, 119.4327, "Asia/Makassar"),
        City("Balikpapan", -1.2379, 116.8529, "Asia/Makassar"),
        City("Jayapura", -2.5337, 140.7181, "Asia/Jayapura"),
    )

object PrayerSchedule {
    const val SAHUR_LEAD_MINUTES = 60L

    fun imsak(date: LocalDate, preferences: Preferences): ImsakEvent? {
        // Yields null when day() returns an empty list. Imsak is ten minutes before subuh, so
        // subuh at 04:32 gives imsak at 04:22, keeping subuh's sourceDate.
        val subuh = day(date, preferences).firstOrNull { it.prayer == Prayer.SUBUH } ?: return null
        return ImsakEvent(subuh.at.minusSeconds(10 * 60), subuh.sourceDate)
    }

    fun nextImsak(now: Instant, preferences: Preferences, delivered: Set<LocalDate> = emptySet()): ImsakEvent? {
        if (!preferences.imsakEnabled) return null
        val today = now.atZone(preferences.city.zoneId).toLocalDate()
        // The window runs to today plus two, or further when delivery has already reached past it.
        // For example, today 10 Mar with 12 Mar delivered gives from 13 Mar and through 13 Mar.
        val windowEnd = today.plusDays(2)
        val from =
            delivered.maxOrNull()?.plusDays(1) ?: today
        val through = maxOf(windowEnd, from)
        return generateSequence(today.minusDays(1)) { it.plusDays(1) }
            .takeWhile { it <= through }
            .mapNotNull { imsak(it, preferences) }
            .filter { it.at > now && it.sourceDate !in delivered }
            .minByOrNull { it.at }
    }

    fun sahur(date: LocalDate, preferences: Preferences): SahurEvent? {
        val imsak = imsak(date, preferences) ?: return null
        return SahurEvent(imsak.at.minusSeconds(SAHUR_LEAD_MINUTES * 60), imsak.sourceDate)
    }

    fun nextSahur(now: Instant, preferences: Preferences, delivered: Set<LocalDate> = emptySet()): SahurEvent? {
        if (!preferences.sahurEnabled) return null
        val today = now.atZone(preferences.city.zoneId).toLocalDate()
        // Ramadan is looked up from yesterday to match the scan start, and the loop checks at most
        // this Ramadan and the next one.
        var ramadan = HijriCalendar.ramadan(today.minusDays(1), preferences.hijriCorrection)
        repeat(2) {
            val from = maxOf(today.minusDays(1), ramadan.start)
            // Scans at least two days past from, or up to the day after the latest delivered date,
            // but never past Ramadan's end.
            val through = minOf(ramadan.end, maxOf(from.plusDays(2), delivered.maxOrNull()?.plusDays(1) ?: from))
            generateSequence(from) { it.plusDays(1) }
                .takeWhile { it <= through }
                .mapNotNull { sahur(it, preferences) }
                .filter { it.at > now && it.sourceDate !in delivered }
                .minByOrNull { it.at }
                ?.let { return it }
            // Moves on to the next Ramadan only when the scan reached the end of the current one
            // without finding an event.
            if (through < ramadan.end) return null
            ramadan = HijriCalendar.ramadan(ramadan.end.plusDays(1), preferences.hijriCorrection)
        }
        return null
    }

    fun day(date: LocalDate, preferences: Preferences): List<PrayerEvent> {
        // Uses a fajr angle of 20 and an isha angle of 18, with Shafi asr.
        val parameters = CalculationParameters(20.0, 18.0).apply { madhab = Madhab.SHAFI }
        fun calculate(sourceDate: LocalDate): PrayerTimes =
            PrayerTimes(
                Coordinates(preferences.city.latitude, preferences.city.longitude),
                DateComponents(sourceDate.year, sourceDate.monthValue, sourceDate.dayOfMonth),
                parameters,
            )

        var times = calculate(date)
        val sourceDate =
            times.dhuhr
                ?.toInstant()
                ?.atZone(preferences.city.zoneId)
                ?.toLocalDate()
                ?: return emptyList()
        // Shift the calculation date when dhuhr lands on another local day in the city's zone.
        if (sourceDate != date) {
            times = calculate(date.minusDays(ChronoUnit.DAYS.between(date, sourceDate)))
        }
        val rawTimes = listOf(times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha)
        // One missing time drops the whole day, so callers see no events for that date.
        if (rawTimes.any { it == null }) return emptyList()
        return rawTimes.filterNotNull().mapIndexed { index, raw ->
            val prayer = Prayer.entries[index]
            PrayerEvent(
                prayer,
                raw.toInstant().truncatedTo(ChronoUnit.MINUTES)
                    .plusSeconds(preferences.prayers.getValue(prayer).offsetMinutes * 60L),
                date,
            )
        }
    }

    fun upcoming(now: Instant, preferences: Preferences): List<PrayerEvent> {
        val today = now.atZone(preferences.city.zoneId).toLocalDate()
        return futureEvents(now, preferences, today.plusDays(2)).toList()
    }

    fun nextAlarms(
        now: Instant,
        preferences: Preferences,
        delivered: Set<Pair<Prayer, LocalDate>> = emptySet(),
    ): List<PrayerEvent> {
        val today = now.atZone(preferences.city.zoneId).toLocalDate()
        val windowEnd = today.plusDays(2)
        val from = delivered.maxOfOrNull { it.second.plusDays(1) } ?: today
        val through = maxOf(windowEnd, from)
        return futureEvents(
            now,
            preferences,
            through,
        )
            .filter { preferences.prayers.getValue(it.prayer).enabled && (it.prayer to it.sourceDate) !in delivered }
            .distinctBy { it.prayer }
            .toList()
    }

    private fun futureEvents(
        now: Instant,
        preferences: Preferences,
        through: LocalDate,
    ): Sequence<PrayerEvent> {
        val today = now.atZone(preferences.city.zoneId).toLocalDate()
        return generateSequence(today.minusDays(1)) { it.plusDays(1) }
            .takeWhile { it <= through }
            .flatMap { day(it, preferences).asSequence() }
            .filter { it.at > now }
            .sortedBy { it.at }
    }

    fun shouldDeliver(
        expected: Long,
        supplied: Long,
        now: Long,
    ): Boolean =
        expected > 0 &&
            supplied == expected &&
            now >= expected &&
            now - expected <= 10 * 60 * 1000
}
