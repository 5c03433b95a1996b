/*
 * Suspends forever and ends only when its coroutine is cancelled. The first write of the current
 * Instant comes one second after start.
 */
package id.garrilor.sholat

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.delay

// Refreshes the current time once per second
suspend fun tickNow(now: MutableState<Instant>) {
    while (true) {
        delay(1000)
        now.value = Instant.now()
    }
}
