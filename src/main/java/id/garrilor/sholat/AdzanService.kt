/*
 * Plays one alarm on the alarm stream as a foreground service, so Android lets it finish with the
 * screen off. AlarmReceiver starts it with the extras "title" and "id". Imsak and sahur have their
 * own sounds; every other id plays the chosen voice through AlarmAudioProvider, or the phone's
 * alarm tone when that is the choice. The service stops itself when the sound ends, and hands
 * over to FallbackAlert when the sound cannot start.
 */
package id.garrilor.sholat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat

class AdzanService : Service() {
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title") ?: "Adzan"
        val id = intent?.getIntExtra("id", -1) ?: -1
        val store = SettingsStore(this)
        createChannel(this)
        // A service started by startForegroundService must call startForeground even when it then
        // fails, or Android ends the app.
        startForeground(NOTIFICATION_ID, notification(title, id))
        // A new alarm replaces one still playing.
        player?.release()
        val next = MediaPlayer()
        player = try {
            next.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@AdzanService, source(id))
                // The bedug repeats until stopped, so the sahur snooze stays on screen.
                isLooping = id == AlarmScheduler.SAHUR_ID || id == AlarmScheduler.SAHUR_SNOOZE_ID
                setOnCompletionListener { stopSelf() }
                setOnErrorListener { _, _, _ -> stopSelf(); true }
                prepare()
                start()
            }.also { store.log("Pemutaran dimulai: $title") }
        } catch (e: Exception) {
            next.release()
            store.log("Pemutaran gagal: ${e.javaClass.simpleName}")
            FallbackAlert.show(this, title, FallbackAlert.channelFor(id))
            stopSelf()
            null
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun source(id: Int): Uri = when {
        id == AlarmScheduler.IMSAK_ID -> raw(R.raw.imsak_tarhim)
        id == AlarmScheduler.SAHUR_ID || id == AlarmScheduler.SAHUR_SNOOZE_ID -> raw(R.raw.sahur_bedug)
        AdzanVoices(this).selected() == "tone" -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The provider serves the selected voice file, or the bundled fallback when there is none.
        else -> FallbackAlert.soundUri(this)
    }

    private fun raw(resource: Int) = Uri.parse("android.resource://$packageName/$resource")

    private fun notification(title: String, id: Int): Notification {
        val stop = PendingIntent.getBroadcast(
            this, 0, Intent(this, StopAlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_sholat)
            .setContentTitle(title)
            .setContentText("Adzan sedang diputar. Ketuk Berhenti untuk menghentikan.")
            .setContentIntent(open)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .addAction(0, "Berhenti", stop)
        // The snooze action differs from stop only by its action, so both share request code 0.
        if (id == AlarmScheduler.SAHUR_ID || id == AlarmScheduler.SAHUR_SNOOZE_ID) builder.addAction(
            0, "Tunda 10 menit", PendingIntent.getBroadcast(
                this, 0, Intent(this, StopAlarmReceiver::class.java).setAction(StopAlarmReceiver.SNOOZE),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        return builder.build()
    }

    companion object {
        const val CHANNEL = "adzan_playback"
        /**
         * FallbackAlert uses id 2, so the playing alarm and the fallback never replace each other.
         */
        const val NOTIFICATION_ID = 1

        fun createChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Pemutar adzan", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Pemberitahuan selama adzan diputar, dengan tombol berhenti"
                    // The service plays the sound itself, so the notification stays silent.
                    setSound(null, null)
                }
            )
        }
    }
}
