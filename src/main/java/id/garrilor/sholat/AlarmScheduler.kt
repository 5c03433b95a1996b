/*
 * Registers exact alarm-clock alarms for each prayer, imsak and sahur, plus one-off snooze and
 * test alarms. For each id it keeps a SharedPreferences record of the time, source date and a
 * random generation token, which AlarmReceiver checks on delivery. Every mutating entry point runs
 * inside `serialized`, one lock shared with AlarmReceiver, so rebuilds and deliveries never
 * interleave. A rebuild cancels the affected alarms and asks PrayerSchedule for the next times,
 * excluding dates already marked delivered. It then schedules those times and writes or clears a
 * user-facing schedule_error. Failures are reported through the Boolean result and that message
 * rather than thrown.
 */
package id.garrilor.sholat

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import java.time.Clock
import java.time.LocalDate
import java.util.UUID

class AlarmScheduler(private val context: Context, private val clock: Clock = Clock.systemUTC()) {
    private val manager = context.getSystemService(AlarmManager::class.java)
    private val store = SettingsStore(context)

    /**
     * Below API 31 exact alarms need no runtime grant.
     */
    fun allowed(): Boolean = Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms()

    /**
     * The request code and action both carry the id, so each id owns a single PendingIntent.
     * Extras are not part of intent matching, so `cancel(pending(id))` finds the live alarm
     * whatever its time and generation. FLAG_UPDATE_CURRENT replaces the old extras.
     */
    private fun pending(id: Int, at: Long = 0, generation: String? = null): PendingIntent = PendingIntent.getBroadcast(context, id,
        Intent(context, AlarmReceiver::class.java).setAction("id.garrilor.sholat.ALARM.$id").putExtra("id", id).putExtra("at", at).putExtra("generation", generation),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    @SuppressLint("ApplySharedPref")
    fun rebuild(only: Int? = null): Boolean = serialized {
        // Only a full rebuild resyncs moment reminders.
        if (only == null) MomentReminders(context, clock).sync()
        rebuildOnScreenOn()
        val include = { id: Int -> only == null || id == only }
        (Prayer.entries.map { it.ordinal } + IMSAK_ID + SAHUR_ID).filter(include).forEach(::cancel)
        if (!allowed()) {
            cancel(TEST_ID)
            store.prefs.edit().putString("schedule_error", "Izinkan alarm tepat waktu untuk menjadwalkan adzan.").commit()
            return@serialized false
        }
        return@serialized try {
            val settings = store.read()
            // This reads "delivered_<id>_<date>" keys. A key whose id is not a valid Prayer index,
            // or whose date does not parse, is dropped by runCatching.
            val delivered = store.prefs.all.mapNotNull { (key, value) ->
                if (key.startsWith("delivered_") && value == true) runCatching {
                    val parts = key.removePrefix("delivered_").split('_')
                    Prayer.entries[parts[0].toInt()] to LocalDate.parse(parts[1])
                }.getOrNull() else null
            }.toSet()
            val alarms = PrayerSchedule.nextAlarms(clock.instant(), settings, delivered)
            alarms.filter { include(it.prayer.ordinal) }.forEach { schedule(it.prayer.ordinal, it.at.toEpochMilli(), it.sourceDate.toString()) }
            val imsak = PrayerSchedule.nextImsak(clock.instant(), settings, deliveredDates(IMSAK_ID))
            imsak?.takeIf { include(IMSAK_ID) }?.let { schedule(IMSAK_ID, it.at.toEpochMilli(), it.sourceDate.toString()) }
            val sahur = PrayerSchedule.nextSahur(clock.instant(), settings, deliveredDates(SAHUR_ID))
            sahur?.takeIf { include(SAHUR_ID) }?.let { schedule(SAHUR_ID, it.at.toEpochMilli(), it.sourceDate.toString()) }
            if (!settings.sahurEnabled) cancel(SAHUR_SNOOZE_ID)
            // Scheduling counts as failed when any enabled item got no next time.
            val failed = (settings.imsakEnabled && imsak == null) || (settings.sahurEnabled && sahur == null) || settings.prayers.any { (prayer, item) -> item.enabled && alarms.none { it.prayer == prayer } }
            if (failed) store.prefs.edit().putString("schedule_error", "Waktu sholat belum tersedia untuk lokasi dan tanggal ini dengan metode perhitungan saat ini.").commit()
            else store.prefs.edit().remove("schedule_error").commit()
            !failed
        } catch (e: RuntimeException) { Prayer.entries.forEach { cancel(it.ordinal) }; cancel(IMSAK_ID); cancel(SAHUR_ID)
            val message = if (e is SecurityException) "Izin alarm berubah. Periksa kembali pengaturan Android." else "Jadwal alarm belum dapat disimpan. Coba kembali."
            store.prefs.edit().putString("schedule_error", message).commit(); store.log("Penjadwalan gagal: ${e.javaClass.simpleName}"); false }
    }

    fun screenOn(): Boolean = context.getSystemService(PowerManager::class.java).isInteractive

    /**
     * When the screen is off, this posts a non-wakeup RTC alarm at the current time to
     * ScreenOnReceiver. AlarmManager holds such an alarm until the device next wakes.
     */
    fun rebuildOnScreenOn() { if (!screenOn()) manager.set(AlarmManager.RTC, clock.millis(), PendingIntent.getBroadcast(context, 0, Intent(context, ScreenOnReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }

    /**
     * Collects the source dates already delivered for one id, using the key format from
     * deliveryKey.
     */
    private fun deliveredDates(id: Int): Set<LocalDate> = store.prefs.all.mapNotNull { (key, value) -> if (key.startsWith("delivered_${id}_") && value == true) runCatching { LocalDate.parse(key.removePrefix("delivered_${id}_")) }.getOrNull() else null }.toSet()

    @SuppressLint("ApplySharedPref")
    fun snooze(): Boolean = serialized {
        if (!allowed()) return@serialized false
        // 10 × 60_000 gives an alarm 600_000 ms ahead. It has no source date, so the receiver's
        // once-per-date check does not apply.
        return@serialized try { schedule(SAHUR_SNOOZE_ID, clock.millis() + SNOOZE_MINUTES * 60_000); store.log("Sahur ditunda 10 menit"); true }
        catch (_: RuntimeException) { cancel(SAHUR_SNOOZE_ID); false }
    }

    @SuppressLint("ApplySharedPref")
    fun test(): Boolean = serialized {
        if (!allowed()) return@serialized false
        return@serialized try { schedule(TEST_ID, clock.millis() + 60_000); store.log("Tes alarm dijadwalkan satu menit lagi"); true }
        catch (_: RuntimeException) { cancel(TEST_ID); false }
    }

    @SuppressLint("ApplySharedPref")
    private fun schedule(id: Int, at: Long, sourceDate: String? = null) {
        // This is thrown as a SecurityException so rebuild's catch shows the permission message.
        if (!allowed()) throw SecurityException("Exact alarm permission revoked")
        val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // A fresh token per call makes any earlier intent for this id fail the receiver's
        // generation check.
        val generation = UUID.randomUUID().toString()
        // The record is committed before the alarm is set, so a delivery always finds it. A failed
        // commit throws IllegalStateException, which the callers catch as a RuntimeException.
        check(store.prefs.edit().putLong("scheduled_$id", at).putString("scheduled_date_$id", sourceDate).putString("scheduled_generation_$id", generation).commit()) { "Alarm registration could not be saved" }
        // An alarm clock is exempt from idle deferral, and tapping its system entry opens
        // MainActivity.
        manager.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pending(id, at, generation))
    }
    @SuppressLint("ApplySharedPref")
    fun cancel(id: Int): Boolean = serialized { manager.cancel(pending(id)); store.prefs.edit().remove("scheduled_$id").remove("scheduled_date_$id").remove("scheduled_generation_$id").commit() }

    companion object {
        const val TEST_ID = 100
        const val IMSAK_ID = 5
        const val SAHUR_ID = 6
        const val SAHUR_SNOOZE_ID = 7
        const val SNOOZE_MINUTES = 10L
        private val monitor = Any()
        /**
         * This key format must match what rebuild and deliveredDates parse.
         */
        internal fun deliveryKey(id: Int, sourceDate: String) = "delivered_${id}_$sourceDate"
        /**
         * `synchronized` is reentrant, so nested calls on one thread, such as rebuild calling
         * cancel or the receiver calling rebuild, do not deadlock.
         */
        fun <T> serialized(block: () -> T): T = synchronized(monitor, block)
    }
}
