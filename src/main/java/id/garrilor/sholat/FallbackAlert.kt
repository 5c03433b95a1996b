/*
 * Posts a high-importance alarm notification whose sound is played by Android through its
 * notification channel, for when the app's own player cannot start. The three channels share alarm
 * audio attributes and differ only in name, description and sound: one uses soundUri and the
 * others use raw resources. The caller passes the channel to show, typically one chosen by
 * channelFor from an alarm id. show recreates the channels and logs and returns when notifications
 * or that channel are blocked. Otherwise it posts under the fixed ID that cancel removes, and it
 * writes each outcome to the SettingsStore log.
 */
package id.garrilor.sholat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object FallbackAlert {
    const val CHANNEL = "adzan_system_sound"
    const val IMSAK_CHANNEL = "imsak_system_sound"
    const val SAHUR_CHANNEL = "sahur_system_sound"
    /**
     * There is one fixed notification ID, so a new alert replaces any alert still showing, and
     * cancel removes whichever one is current.
     */
    const val ID = 2

    fun soundUri(context: Context): Uri =
        Uri.parse("content://${context.packageName}.audio/alarm")

    fun createChannel(context: Context) {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // This runs before every show. Creating a channel that already exists keeps its current
        // importance and sound, so a changed sound here only applies under a new channel ID.
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL, "Suara adzan cadangan", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Pengingat bersuara oleh Android jika pemutar aplikasi tidak dapat dimulai"
                    setSound(soundUri(context), attributes)
                },
                NotificationChannel(
                    IMSAK_CHANNEL, "Suara Imsak cadangan", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        "Shalawat Tarhim oleh Android jika pemutar aplikasi tidak dapat dimulai saat Imsak"
                    setSound(
                        Uri.parse(
                            "android.resource://${context.packageName}/" + R.raw.imsak_tarhim
                        ),
                        attributes
                    )
                },
                NotificationChannel(
                    SAHUR_CHANNEL, "Suara sahur cadangan", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        "Bedug oleh Android jika pemutar aplikasi tidak dapat dimulai saat sahur"
                    setSound(
                        Uri.parse(
                            "android.resource://${context.packageName}/" + R.raw.sahur_bedug
                        ),
                        attributes
                    )
                }
            )
        )
    }

    /**
     * The imsak alarm uses the Imsak channel, sahur and its snooze the sahur channel, and every
     * other alarm the adzan channel.
     */
    fun channelFor(id: Int) = when (id) {
        AlarmScheduler.IMSAK_ID -> IMSAK_CHANNEL
        AlarmScheduler.SAHUR_ID, AlarmScheduler.SAHUR_SNOOZE_ID -> SAHUR_CHANNEL
        else -> CHANNEL
    }

    fun show(context: Context, title: String, channel: String = CHANNEL) {
        createChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        // If notifications are off for the app or the chosen channel is set to none, notify would
        // produce nothing audible, so the alert is logged as not shown instead. createChannel ran
        // just before, so the lookup finds any of the three IDs it creates.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() ||
            nm.getNotificationChannel(channel).importance ==
            NotificationManager.IMPORTANCE_NONE
        ) {
            SettingsStore(context).log(
                "Pengingat cadangan tidak tampil: notifikasi dinonaktifkan"
            )
            return
        }
        // Request code 0 with the immutable flag; tapping the body opens MainActivity, and
        // setAutoCancel then dismisses the alert.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stopIntent = Intent(context, StopAlarmReceiver::class.java)
        // The Berhenti action sends a broadcast to StopAlarmReceiver, which decides what stopping
        // does.
        val stop = PendingIntent.getBroadcast(
            context,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // setTimeoutAfter(600_000) removes the notification after 10 minutes if nobody acts on it.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_sholat)
            .setContentTitle(title)
            .setContentText("Pengingat melalui suara sistem. Ketuk Berhenti untuk menghentikan.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setTimeoutAfter(600_000)
            .addAction(0, "Berhenti", stop)
            .build()
        // Posting can still throw at runtime, so a failure is logged by exception class name
        // rather than propagated. Success only means Android accepted the notification, which is
        // why the log does not claim it was heard.
        try {
            nm.notify(ID, notification)
            SettingsStore(context).log(
                "Pengingat bersuara diserahkan ke Android; keterdengaran tidak dapat dipastikan"
            )
        } catch (error: RuntimeException) {
            SettingsStore(context).log(
                "Pengingat cadangan gagal: ${error.javaClass.simpleName}"
            )
        }
    }

    fun cancel(context: Context) =
        context.getSystemService(NotificationManager::class.java).cancel(ID)
}
