package id.garrilor.sholat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The notifications' stop action, doing what the stop button in the app does. The SNOOZE action
 * also stops the sound, then sets the sahur alarm again ten minutes later.
 */
class StopAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = SettingsStore(context)
        FallbackAlert.cancel(context)
        context.stopService(Intent(context, AdzanService::class.java))
        store.log("Pengguna menekan berhenti dari notifikasi")
        if (intent.action == SNOOZE && !AlarmScheduler(context).snooze())
            store.log("Sahur belum dapat ditunda")
    }

    companion object {
        const val SNOOZE = "id.garrilor.sholat.SNOOZE"
    }
}
