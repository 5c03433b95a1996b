/*
 * Keeps one alarm per moment that has a time and its reminder on, at the next occurrence of that
 * time in the city's zone, the zone every other time in the app is shown in. An alarm fires once:
 * its Receiver posts the reminder and calls sync again, which sets the next day's alarm.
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
import java.time.Clock
import java.time.ZonedDateTime

class MomentReminders(private val context: Context, private val clock: Clock = Clock.systemUTC()) {
    private val manager = context.getSystemService(AlarmManager::class.java)

    fun sync() {
        val now = clock.instant().atZone(SettingsStore(context).read().city.zoneId)
        WorshipService(context).moments().forEach { moment ->
            val time = moment.time
            if (!moment.reminder || time == null) return@forEach cancel(moment.id)
            // The next occurrence strictly after now, so a reminder delivered at its minute sets
            // tomorrow's.
            val today = ZonedDateTime.of(now.toLocalDate(), time, now.zone)
            val at = (if (today.isAfter(now)) today else today.plusDays(1)).toInstant().toEpochMilli()
            // Without the exact alarm grant the reminder still comes, only less punctually.
            if (AlarmScheduler(context, clock).allowed()) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(moment.id))
            else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(moment.id))
        }
    }

    fun cancel(id: String) = manager.cancel(pending(id))

    /**
     * The data URI carries the moment id, so each moment owns one PendingIntent under the shared
     * request code.
     */
    private fun pending(id: String) = PendingIntent.getBroadcast(context, REQUEST_CODE,
        Intent(context, Receiver::class.java).setData(uri(id)).putExtra(MainActivity.MOMENT, id),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra(MainActivity.MOMENT) ?: return
            // A moment deleted or switched off since its alarm was set posts nothing.
            WorshipService(context).moment(id)?.takeIf { it.reminder }?.let { moment ->
                val manager = context.getSystemService(NotificationManager::class.java)
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Pengingat momen", NotificationManager.IMPORTANCE_HIGH)
                )
                val open = PendingIntent.getActivity(context, REQUEST_CODE,
                    Intent(context, MainActivity::class.java).setData(uri(id)).putExtra(MainActivity.MOMENT, id),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // The moment id is the tag, so each moment keeps its own notification.
                manager.notify(id, NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_sholat)
                    .setContentTitle(moment.name)
                    .setContentText("Waktunya ${moment.name}. Ketuk untuk membuka urutannya.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .build())
            }
            MomentReminders(context).sync()
        }
    }

    companion object {
        const val CHANNEL = "moment_reminder"
        /**
         * Clear of AlarmReceiver's 0-7 and 100, ScreenOnReceiver's 0 and TravelLocationReceiver's
         * 301.
         */
        const val REQUEST_CODE = 200
        const val NOTIFICATION_ID = 3

        private fun uri(id: String) = Uri.parse("sholat://moment/" + Uri.encode(id))
    }
}
