/*
 * Pairs a sahur instant on the timeline with its source local date.
 */
package id.garrilor.sholat

import java.time.Instant
import java.time.LocalDate

data class SahurEvent(val at: Instant, val sourceDate: LocalDate)
