/*
 * Handles a fired alarm broadcast while holding the scheduler's process-wide lock. It first
 * confirms that the intent's time and generation token match the registration that
 * AlarmScheduler.schedule last committed for that id, so stale or replaced intents are ignored. It
 * then decides whether to play from the matching enabled setting, PrayerSchedule.shouldDeliver and
 * a once-per-date delivered flag. In one committed edit it clears the registration and records the
 * claim. Only after that does it start AdzanService, or FallbackAlert if starting the service
 * throws. Finally it rebuilds the next alarm for that id.
 */
package id.garrilor.sholat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.time.Clock

class AlarmReceiver(private val clock: Clock = Clock.systemUTC()) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = AlarmScheduler.serialized<Unit> {
        val id = intent.getIntExtra("id", -1)
        // Only prayer ordinals and the four fixed ids are handled; a missing extra reads as -1 and
        // is dropped here.
        if (id !in Prayer.entries.indices && id !in setOf(AlarmScheduler.IMSAK_ID, AlarmScheduler.SAHUR_ID, AlarmScheduler.SAHUR_SNOOZE_ID, AlarmScheduler.TEST_ID)) return@serialized
        val store = SettingsStore(context)
        val scheduledAt = intent.getLongExtra("at", 0)
        val deliveredAt = clock.millis()
        val activeScheduledAt = store.prefs.getLong("scheduled_$id", 0)
        // A stored 0 means nothing is registered. A different value means the id was rescheduled
        // or cancelled after this intent was built.
        if (scheduledAt != activeScheduledAt || activeScheduledAt == 0L) return@serialized
        if (intent.getStringExtra("generation") != store.prefs.getString("scheduled_generation_$id", null)) return@serialized
        val sourceDate = store.prefs.getString("scheduled_date_$id", null)
        // This is null when no source date was stored, as for test and snooze alarms.
        val deliveryKey = sourceDate?.let { AlarmScheduler.deliveryKey(id, it) }
        val enabled = when (id) {
            AlarmScheduler.TEST_ID -> true; AlarmScheduler.IMSAK_ID -> store.read().imsakEnabled; AlarmScheduler.SAHUR_ID, AlarmScheduler.SAHUR_SNOOZE_ID -> store.read().sahurEnabled; else -> store.read().prayers.getValue(Prayer.entries[id]).enabled
        }
        // Test and snooze bypass the once-per-date flag. Every other id needs a delivery key that
        // is not yet set to true.
        val shouldPlay = enabled && PrayerSchedule.shouldDeliver(activeScheduledAt, scheduledAt, deliveredAt) &&
            (id == AlarmScheduler.TEST_ID || id == AlarmScheduler.SAHUR_SNOOZE_ID || (deliveryKey != null && !store.prefs.getBoolean(deliveryKey, false)))
        // The registration is removed whether or not the alarm plays, so a repeated delivery of
        // the same intent fails the check above.
        val editor = store.prefs.edit().remove("scheduled_$id").remove("scheduled_date_$id").remove("scheduled_generation_$id")
        if (shouldPlay && deliveryKey != null) editor.putBoolean(deliveryKey, true)
        // If the claim cannot be saved, nothing plays and nothing is rebuilt, so a played alarm
        // always leaves its delivered flag behind.
        if (!editor.commit()) {
            store.log("Alarm dilewati: klaim pengiriman belum dapat disimpan")
            return@serialized
        }
        if (shouldPlay) {
            val title = when(id){AlarmScheduler.TEST_ID -> "Tes adzan"; AlarmScheduler.IMSAK_ID -> "Waktu Imsak"; AlarmScheduler.SAHUR_ID,AlarmScheduler.SAHUR_SNOOZE_ID -> "Waktu sahur"; else -> "Waktu ${Prayer.entries[id].title}"}
            store.log("Alarm diterima: $title; terlambat ${(deliveredAt - scheduledAt)/1000} detik")
            try { ContextCompat.startForegroundService(context, Intent(context, AdzanService::class.java).putExtra("title", title).putExtra("id", id)) } catch (e: RuntimeException) { store.log("Pemutaran tidak dapat dimulai: ${e.javaClass.simpleName}"); FallbackAlert.show(context, title, FallbackAlert.channelFor(id)) }
        } else store.log("Alarm dilewati: nonaktif, sudah dikirim, atau di luar toleransi 10 menit")
        // This runs for played and skipped alarms alike. Because `only` is set, rebuild skips
        // MomentReminders.sync and touches only this id's alarm.
        AlarmScheduler(context, clock).rebuild(id)
    }
}
