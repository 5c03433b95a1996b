package id.garrilor.sholat

import java.time.Instant
import java.time.LocalDate

/** Imsak (end of suhur): its instant and the date it belongs to. */
data class ImsakEvent(val at: Instant, val sourceDate: LocalDate)
