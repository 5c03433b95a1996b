package id.garrilor.sholat

import android.content.Context
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds the home state of the saved city's local day at `now`. Every prayer shows its next time,
 * so one already passed today shows tomorrow's, with otherDate naming that day.
 */
fun loadHomeModel(context: Context, now: Instant): HomeModel {
    val preferences = SettingsStore(context).read()
    val zone = preferences.city.zoneId
    val today = now.atZone(zone).toLocalDate()
    val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
    fun otherDate(at: Instant): String? = when (val date = at.atZone(zone).toLocalDate()) {
        today -> null
        today.plusDays(1) -> "Besok"
        else -> date.format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("id-ID")))
    }
    val upcoming = PrayerSchedule.upcoming(now, preferences)
    val schedule = Prayer.entries.mapNotNull { prayer ->
        upcoming.firstOrNull { it.prayer == prayer }?.let {
            ScheduleItem(prayer, time.format(it.at), preferences.prayers.getValue(prayer).enabled, otherDate(it.at))
        }
    }
    // Imsak's time is shown even while its alarm is off, so it is looked up as if it were on.
    val imsak = PrayerSchedule.nextImsak(now, preferences.copy(imsakEnabled = true))?.let {
        ImsakItem(time.format(it.at), preferences.imsakEnabled, otherDate(it.at))
    }
    // HijrahDate covers a limited span of years; outside it there is no Ramadan to show.
    val ramadan = runCatching { HijriCalendar.ramadan(today, preferences.hijriCorrection) }.getOrNull()?.let { month ->
        // Imsak and maghrib (the time to break the fast) are only given on a day of Ramadan.
        val day = month.day(today)
        RamadanInfo(
            month, day,
            day?.let { PrayerSchedule.imsak(today, preferences) }?.let { time.format(it.at) },
            day?.let { PrayerSchedule.day(today, preferences).firstOrNull { it.prayer == Prayer.MAGHRIB } }?.let { time.format(it.at) },
        )
    }
    val service = WorshipService(context)
    val slots = service.allSlots()
    return HomeModel(
        date = today,
        zone = preferences.city.zone,
        next = upcoming.firstOrNull(),
        schedule = schedule,
        imsak = imsak,
        recommendationsDismissed = service.recommendationsDismissed(),
        sequences = slots.associateWith { service.sequence(it) },
        sessions = slots.mapNotNull { slot -> service.session(slot, today)?.let { slot to it } }.toMap(),
        ramadan = ramadan,
        moments = service.moments(),
    )
}
