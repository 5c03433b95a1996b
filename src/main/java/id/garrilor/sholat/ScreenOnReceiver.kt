/*
 * On any broadcast, without checking the action, rebuilds alarms at once when the scheduler
 * reports the screen on, and otherwise calls rebuildOnScreenOn instead.
 */
package id.garrilor.sholat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Clock

class ScreenOnReceiver(
    private val clock: Clock = Clock.systemUTC()
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val scheduler = AlarmScheduler(context, clock)
        if (scheduler.screenOn()) scheduler.rebuild() else scheduler.rebuildOnScreenOn()
    }
}
