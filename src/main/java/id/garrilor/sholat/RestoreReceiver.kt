/*
 * On boot, app update, clock or time-zone change, or exact-alarm permission change, drops the test
 * and sahur snooze alarms, rebuilds the schedule and logs the result.
 */
package id.garrilor.sholat

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns here, before a scheduler is created.
        if (intent.action !in setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED
        )) return
        val scheduler = AlarmScheduler(context)
        scheduler.cancel(AlarmScheduler.TEST_ID)
        scheduler.cancel(AlarmScheduler.SAHUR_SNOOZE_ID)
        val ok = scheduler.rebuild()
        // The log entry names the triggering action and which outcome rebuild reported.
        SettingsStore(context).log("Pemulihan ${intent.action}: ${if (ok) "terjadwal" else "izin diperlukan"}")
    }
}
