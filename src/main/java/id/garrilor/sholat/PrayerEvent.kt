package id.garrilor.sholat

import java.time.Instant
import java.time.LocalDate

/** One prayer time: its instant and the date whose calculation produced it. */
data class PrayerEvent(val prayer: Prayer, val at: Instant, val sourceDate: LocalDate)

/** The home screen's next prayer is simply the first upcoming event. */
typealias NextPrayer = PrayerEvent
