/*
 * Keeps one alarm per slot at the end of its running duration timer, so the timer completes and
 * rings with the screen locked. The Receiver hands the end to WorshipService.endTimer, which
 * ignores an alarm whose endsAt no longer matches, and which calls announce when it completes.
 */
package id.garrilor.sholat

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.time.LocalDate

internal class ActivityTimerAlarm(private val context: Context) {
    private val manager = context.getSystemService(AlarmManager::class.java)
    // The slot's label is kept for the end notification, which endTimer announces without it.
    private val labels = context.getSharedPreferences("activity_timers", Context.MODE_PRIVATE)

    fun sync(slot: SequenceSlot, date: LocalDate, session: ReadingSession, label: String) {
        val endsAt = session.timer?.endsAt ?: return cancel(slot)
        labels.edit().putString(slot.storageKey, label).apply()
        val pending = pending(slot, key(slot, date), endsAt)
        // Without the exact alarm grant the end still comes, only less punctually.
        if (AlarmScheduler(context).allowed()) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending)
        else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pending)
    }

    fun cancel(slot: SequenceSlot) = manager.cancel(pending(slot, "", 0))

    fun announce(slot: SequenceSlot, date: LocalDate, title: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Timer kegiatan", NotificationManager.IMPORTANCE_HIGH)
        )
        val open = PendingIntent.getActivity(context, REQUEST_CODE,
            Intent(context, MainActivity::class.java).setData(uri(slot)).putExtra(MainActivity.READER, key(slot, date)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        manager.notify(slot.storageKey, NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_sholat)
            .setContentTitle("Waktu habis: $title")
            .setContentText(labels.getString(slot.storageKey, null) ?: "Ketuk untuk melanjutkan bacaan.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build())
    }

    /**
     * The data URI names the slot, so each slot owns one PendingIntent whatever its extras.
     */
    private fun pending(slot: SequenceSlot, key: String, endsAt: Long) = PendingIntent.getBroadcast(context, REQUEST_CODE,
        Intent(context, Receiver::class.java).setData(uri(slot)).putExtra(MainActivity.READER, key).putExtra("endsAt", endsAt),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The key has the reader's form: the slot's two parts and the date.
            val parts = intent.getStringExtra(MainActivity.READER)?.split("|")?.takeIf { it.size == 3 } ?: return
            WorshipService(context).endTimer(SequenceSlot.of(parts[0], parts[1]), LocalDate.parse(parts[2]), intent.getLongExtra("endsAt", 0))
        }
    }

    companion object {
        const val CHANNEL = "activity_timer"
        /**
         * Clear of AlarmReceiver's 0-7 and 100, MomentReminders' 200 and TravelLocationReceiver's
         * 301.
         */
        const val REQUEST_CODE = 400
        const val NOTIFICATION_ID = 4

        /**
         * The same key MainActivity builds to open the reader: the slot parts and the date joined
         * by "|".
         */
        fun key(slot: SequenceSlot, date: LocalDate) = (slot.parts + date.toString()).joinToString("|")

        private fun uri(slot: SequenceSlot) = Uri.parse("sholat://timer/" + slot.parts.joinToString("/") { Uri.encode(it) })
    }
}
