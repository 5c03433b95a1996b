package id.garrilor.sholat

import java.time.LocalTime

/** A user's own daily moment; without a time it has no reminder. */
data class Moment(val id: String, val name: String, val time: LocalTime?, val reminder: Boolean) {
    val slot: MomentSlot get() = MomentSlot(id)
}
