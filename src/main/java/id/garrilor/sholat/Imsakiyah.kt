package id.garrilor.sholat

import java.time.format.DateTimeFormatter

/** Ramadan month view — daily imsak and prayer times, in the chosen city's local time. */
object Imsakiyah {

    fun rows(month: RamadanMonth, preferences: Preferences): List<ImsakiyahRow> {
        // Formatting in the city's zone, not the device's, keeps times local to the city.
        val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(preferences.city.zoneId)
        return (0 until month.length).map { day ->
            val date = month.start.plusDays(day.toLong())
            val schedule = PrayerSchedule.day(date, preferences)
            // Days number from 1. Missing times show "—", so every row has one column per prayer.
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
