/*
 * Holds the Compose-observable reader state for one slot and date, and hands every session change
 * to WorshipService. Each action calls the service and stores the session it returns, so the UI
 * recomposes from the session property. Display edits go through save, which persists the
 * preferences and then re-reads the session.
 */
package id.garrilor.sholat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kotlin.math.roundToInt

class ReaderState(
    private val service: WorshipService,
    val slot: SequenceSlot,
    val date: LocalDate,
) {
    /**
     * Starts from whatever session the service already holds for this slot and date, which may be
     * null.
     */
    var session by mutableStateOf<ReadingSession?>(service.session(slot, date))
        private set
    val title = service.label(slot)
    var keepScreenOn by mutableStateOf(service.keepScreenOn())
        private set
    /**
     * Falls back to the saved display preferences when there is no session or its display is null.
     */
    val display: ReadingDisplay
        get() = session?.display ?: service.displayPreferences()

    fun increment() { session = service.increment(slot, date) }
    fun finish() { session = service.markFinished(slot, date) }
    fun next() { session = service.next(slot, date) }
    fun previous() { session = service.previous(slot, date) }
    fun startTimer() { session = service.startTimer(slot, date) }
    fun pauseTimer() { session = service.pauseTimer(slot, date) }
    fun now(): Long = service.now()
    /**
     * Acts only when a timer end time exists and has already passed. It reports that end time, not
     * the current time, then reloads the session. Otherwise nothing changes.
     */
    fun settle() {
        session?.timer?.endsAt?.let {
            if (it <= service.now()) {
                service.endTimer(slot, date, it)
                session = service.session(slot, date)
            }
        }
    }
    fun restart() { session = service.startSession(slot, date, true) }
    /**
     * Each argument set to true flips that part via xor, and false leaves it as it is. So
     * toggle(latin = true) hides Latin if it was shown.
     */
    fun toggle(arabic: Boolean = false, latin: Boolean = false, translation: Boolean = false) =
        display.let { save(it.copy(arabic = it.arabic xor arabic, latin = it.latin xor latin, translation = it.translation xor translation)) }
    // Font scale moves in 0.1 steps, rounded to two decimals and kept within 0.75..2.0.
    fun resize(step: Int) = display.let {
        // For example, 1.0 with step 1 gives 1.1. With 1.95 and step 1, the result 2.05 is clamped
        // to 2.0.
        save(it.copy(fontScale = (((it.fontScale + step * 0.1f) * 100).roundToInt() / 100f).coerceIn(.75f, 2f)))
    }
    /**
     * Writes the flipped value to the service first, then mirrors it in the observable property.
     */
    fun toggleKeepScreenOn() { service.setKeepScreenOn(!keepScreenOn); keepScreenOn = !keepScreenOn }

    /**
     * Reloading after saving lets a session whose display carries these preferences reflect the
     * change.
     */
    private fun save(value: ReadingDisplay) {
        service.saveDisplayPreferences(value, slot, date)
        session = service.session(slot, date)
    }
}
