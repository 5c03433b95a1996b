/*
 * Immutable snapshot of a timer: its index, remaining milliseconds and nullable end time.
 */
package id.garrilor.sholat

data class TimerState(
    val index: Int,
    val remainingMs: Long,
    val endsAt: Long?
)
