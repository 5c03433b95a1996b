package id.garrilor.sholat

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.Stubs

/** Shared by this helper's test classes: the app's settings, fixed clocks and its alarms by id. */
internal object AlarmTestKit {
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    val prefs: SharedPreferences get() = SettingsStore(ctx).prefs

    /** A clock standing still at a local time in Jakarta, the default city. */
    fun at(local: String): Clock = Clock.fixed(LocalDateTime.parse(local).atZone(ZoneId.of("Asia/Jakarta")).toInstant(), ZoneOffset.UTC)
    fun at(millis: Long): Clock = Clock.fixed(Instant.ofEpochMilli(millis), ZoneOffset.UTC)

    /** The app's prayer, imsak, sahur, snooze and test alarms set in the shadow AlarmManager, by id. */
    @Suppress("DEPRECATION") // ScheduledAlarm has no getter for its operation.
    fun alarms(): Map<Int, ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.mapNotNull { alarm ->
            alarm.operation?.let { shadowOf(it).savedIntent }?.takeIf { it.action.orEmpty().startsWith("id.garrilor.sholat.ALARM.") }
                ?.let { it.getIntExtra("id", -1) to alarm }
        }.toMap()

    /** A copy, as the system hands it over: a later registration of the id does not change it. */
    @Suppress("DEPRECATION")
    fun intentOf(id: Int): Intent = Intent(shadowOf(alarms().getValue(id).operation).savedIntent)

    /** Launches MainActivity with place names answered by the geocode stand-in, never the real service. */
    fun launch(): ActivityScenario<MainActivity> {
        ctx.getSharedPreferences("location_names", 0).edit().putString("endpoint", Stubs.geocode().endpoint).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class ScheduleAndAlarmTest {
    private val ctx get() = AlarmTestKit.ctx
    private val prefs get() = AlarmTestKit.prefs
    private val jakarta = ZoneId.of("Asia/Jakarta")
    private val ramadan = Preferences(imsakEnabled = true, sahurEnabled = true)

    @After fun stopStubs() = Stubs.stop()

    // J3: the day's times for Jakarta, the Hijri date and the Imsakiyah table of that Ramadan.
    @Test fun j3PrayerTimesHijriDateAndImsakiyah() {
        val date = LocalDate.of(2025, 3, 10)
        val day = PrayerSchedule.day(date, Preferences())
        assertEquals(Prayer.entries, day.map { it.prayer })
        val local = day.map { it.at.atZone(jakarta).toLocalTime() }
        assertEquals(local.sorted(), local)
        // Windows around the published Jakarta times of that day (Subuh about 04:38, Maghrib 18:11).
        val plausible = listOf("04:20" to "04:50", "11:45" to "12:15", "15:00" to "15:30", "17:55" to "18:25", "19:00" to "19:40")
        local.zip(plausible).forEach { (time, window) ->
            assertTrue("$time in $window", time in LocalTime.parse(window.first)..LocalTime.parse(window.second))
        }
        assertEquals("10 Ramadan 1446 H", HijriCalendar.label(date, 0))
        val month = HijriCalendar.ramadan(date, 0)
        val rows = Imsakiyah.rows(month, Preferences())
        assertEquals(29, rows.size)
        assertEquals(LocalDate.of(2025, 3, 1) to 1, rows.first().date to rows.first().day)
        val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(jakarta)
        assertEquals(day.map { hhmm.format(it.at) }, rows[9].times)
        assertEquals(hhmm.format(day[0].at.minusSeconds(600)), rows[9].imsak)
    }

    // J4: one rebuild sets an exact alarm clock for each prayer, imsak and Ramadan's sahur, and
    // without the exact-alarm grant it clears them and records why.
    @Test fun j4RebuildSetsExactAlarmsAndRecordsScheduleError() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SettingsStore(ctx).save(ramadan)
        val clock = AlarmTestKit.at("2025-03-10T10:00")
        assertTrue(AlarmScheduler(ctx, clock).rebuild())
        val alarms = AlarmTestKit.alarms()
        assertEquals((0..6).toSet(), alarms.keys)
        alarms.forEach { (id, alarm) ->
            assertEquals(prefs.getLong("scheduled_$id", 0), alarm.triggerAtMs)
            assertTrue(alarm.alarmClockInfo != null)
        }
        assertEquals("2025-03-10", prefs.getString("scheduled_date_1", null))
        assertEquals("2025-03-11", prefs.getString("scheduled_date_0", null))
        val subuh = PrayerSchedule.day(LocalDate.of(2025, 3, 11), ramadan).first().at.toEpochMilli()
        assertEquals(subuh, prefs.getLong("scheduled_0", 0))
        assertEquals(subuh - 600_000, prefs.getLong("scheduled_5", 0))
        assertEquals(subuh - 4_200_000, prefs.getLong("scheduled_6", 0))
        assertFalse(prefs.contains("schedule_error"))

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(AlarmScheduler(ctx, clock).rebuild())
        assertEquals("Izinkan alarm tepat waktu untuk menjadwalkan adzan.", prefs.getString("schedule_error", null))
        assertEquals(emptyMap<Int, Any>(), AlarmTestKit.alarms())
        assertFalse(prefs.contains("scheduled_0"))
    }

    // J5: a fired alarm starts the adzan service, which plays and shows its stop action; stop,
    // the sahur snooze, the fallback notification and the boot restore.
    @Test fun j5DeliveryPlaysStopsSnoozesFallsBackAndRestores() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        SettingsStore(ctx).save(ramadan)
        AlarmScheduler(ctx, AlarmTestKit.at("2025-03-10T10:00")).rebuild()
        val dzuhur = prefs.getLong("scheduled_1", 0)
        AlarmReceiver(AlarmTestKit.at(dzuhur + 5_000)).onReceive(ctx, AlarmTestKit.intentOf(1))
        val app = shadowOf(ctx)
        val started = app.nextStartedService
        assertEquals(AdzanService::class.java.name, started.component?.className)
        assertEquals("Waktu Dzuhur", started.getStringExtra("title"))
        assertTrue(prefs.getBoolean("delivered_1_2025-03-10", false))
        assertEquals("2025-03-11", prefs.getString("scheduled_date_1", null))

        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val service = Robolectric.buildService(AdzanService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(ShadowMediaPlayer.State.STARTED, player?.state)
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Waktu Dzuhur", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Berhenti"), shown.actions.map { it.title.toString() })
        StopAlarmReceiver().onReceive(ctx, Intent())
        assertEquals(AdzanService::class.java.name, app.nextStoppedService.component?.className)

        // The sahur alarm's notification offers the snooze, which sets id 7 ten minutes ahead.
        val sahur = Robolectric.buildService(AdzanService::class.java, Intent().putExtra("id", 6).putExtra("title", "Waktu sahur")).create().startCommand(0, 1).get()
        assertEquals(listOf("Berhenti", "Tunda 10 menit"), shadowOf(sahur).lastForegroundNotification.actions.map { it.title.toString() })
        val before = System.currentTimeMillis()
        StopAlarmReceiver().onReceive(ctx, Intent(StopAlarmReceiver.SNOOZE))
        assertTrue(prefs.getLong("scheduled_7", 0) - before in 590_000..610_000)
        assertEquals(prefs.getLong("scheduled_7", 0), AlarmTestKit.alarms().getValue(7).triggerAtMs)

        // When Android refuses the foreground service, the system-sound notification stands in.
        val refusing = object : ContextWrapper(ctx) {
            override fun startForegroundService(service: Intent): ComponentName? = throw IllegalStateException("not allowed")
        }
        val tomorrow = prefs.getLong("scheduled_1", 0)
        AlarmReceiver(AlarmTestKit.at(tomorrow)).onReceive(refusing, AlarmTestKit.intentOf(1))
        val fallback = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(FallbackAlert.ID)
        assertEquals(FallbackAlert.CHANNEL, fallback.channelId)
        assertEquals("Waktu Dzuhur", fallback.extras.getString(Notification.EXTRA_TITLE))

        // After a reboot the receiver in the manifest sets the five prayers again.
        AlarmTestKit.alarms().keys.forEach { AlarmScheduler(ctx).cancel(it) }
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AlarmTestKit.alarms().keys.containsAll((0..6).toList()))
    }

    // The alarm choice: order, a delivered date, offsets, a disabled prayer, imsak and sahur.
    @Test fun alarmChoiceFollowsOffsetsDeliveriesAndRamadan() {
        val now = AlarmTestKit.at("2025-03-10T10:00").instant()
        val alarms = PrayerSchedule.nextAlarms(now, ramadan)
        assertEquals(listOf(Prayer.ZUHUR, Prayer.ASAR, Prayer.MAGHRIB, Prayer.ISYA, Prayer.SUBUH), alarms.map { it.prayer })
        val dzuhur = alarms.first()
        val delivered = PrayerSchedule.nextAlarms(now, ramadan, setOf(Prayer.ZUHUR to dzuhur.sourceDate))
        assertEquals(dzuhur.sourceDate.plusDays(1), delivered.first { it.prayer == Prayer.ZUHUR }.sourceDate)
        val changed = ramadan.copy(prayers = ramadan.prayers + (Prayer.ZUHUR to PrayerSetting(offsetMinutes = -5)) + (Prayer.ASAR to PrayerSetting(enabled = false)))
        val shifted = PrayerSchedule.nextAlarms(now, changed)
        assertEquals(dzuhur.at.minusSeconds(300), shifted.first { it.prayer == Prayer.ZUHUR }.at)
        assertTrue(shifted.none { it.prayer == Prayer.ASAR })
        prefs.edit().putInt("offset_ZUHUR", 45).putInt("offset_ASAR", -45).commit()
        assertEquals(listOf(30, -30), SettingsStore(ctx).read().prayers.let { listOf(it.getValue(Prayer.ZUHUR), it.getValue(Prayer.ASAR)) }.map { it.offsetMinutes })

        // Imsak is 10 minutes before subuh and sahur an hour before imsak, keeping subuh's date.
        val subuh = alarms.first { it.prayer == Prayer.SUBUH }
        val imsak = PrayerSchedule.nextImsak(now, ramadan)!!
        assertEquals(subuh.at.minusSeconds(600) to subuh.sourceDate, imsak.at to imsak.sourceDate)
        assertEquals(imsak.at.minusSeconds(3_600), PrayerSchedule.nextSahur(now, ramadan)?.at)
        assertNull(PrayerSchedule.nextImsak(now, Preferences()))
        assertNull(PrayerSchedule.nextSahur(now, ramadan.copy(sahurEnabled = false)))
        // After Ramadan's last sahur the next one is the first day of the next Ramadan.
        val after = AlarmTestKit.at("2025-03-29T10:00").instant()
        assertEquals(LocalDate.of(2026, 2, 18), PrayerSchedule.nextSahur(after, ramadan)?.sourceDate)
        assertEquals(LocalDate.of(2025, 3, 30), PrayerSchedule.nextImsak(after, ramadan)?.sourceDate)
    }

    // Delivery plays only the registered intent, within 10 minutes, once per date.
    @Test fun deliveryIsOncePerDateWithinTenMinutes() {
        assertTrue(PrayerSchedule.shouldDeliver(1_000_000, 1_000_000, 1_600_000))
        assertFalse(PrayerSchedule.shouldDeliver(1_000_000, 1_000_000, 1_600_001))
        assertFalse(PrayerSchedule.shouldDeliver(1_000_000, 1_000_000, 999_999))
        assertFalse(PrayerSchedule.shouldDeliver(1_000_000, 999_000, 1_000_000))
        assertFalse(PrayerSchedule.shouldDeliver(0, 0, 0))

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val morning = AlarmTestKit.at("2025-03-10T10:00")
        AlarmScheduler(ctx, morning).rebuild()
        val replaced = AlarmTestKit.intentOf(1)
        AlarmScheduler(ctx, morning).rebuild()
        val app = shadowOf(ctx)
        // An intent of an earlier registration carries an old generation and is dropped.
        AlarmReceiver(AlarmTestKit.at(prefs.getLong("scheduled_1", 0))).onReceive(ctx, replaced)
        assertNull(app.nextStartedService)
        // Eleven minutes late is skipped, and the next day's alarm is set.
        val late = AlarmTestKit.intentOf(1)
        AlarmReceiver(AlarmTestKit.at(prefs.getLong("scheduled_1", 0) + 660_000)).onReceive(ctx, late)
        assertNull(app.nextStartedService)
        assertFalse(prefs.getBoolean("delivered_1_2025-03-10", false))
        assertEquals("2025-03-11", prefs.getString("scheduled_date_1", null))
        // On time it plays once; the same intent again, or a rebuild earlier that day, does not
        // bring that date back.
        val onTime = AlarmTestKit.intentOf(1)
        val time = prefs.getLong("scheduled_1", 0)
        AlarmReceiver(AlarmTestKit.at(time)).onReceive(ctx, onTime)
        assertEquals(AdzanService::class.java.name, app.nextStartedService?.component?.className)
        AlarmReceiver(AlarmTestKit.at(time + 1_000)).onReceive(ctx, onTime)
        assertNull(app.nextStartedService)
        AlarmScheduler(ctx, AlarmTestKit.at("2025-03-11T10:00")).rebuild()
        assertEquals("2025-03-12", prefs.getString("scheduled_date_1", null))

        // A voice that cannot play hands over to the system-sound notification.
        Robolectric.buildService(AdzanService::class.java, Intent().putExtra("id", 5).putExtra("title", "Waktu Imsak")).create().startCommand(0, 1)
        val fallback = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(FallbackAlert.ID)
        assertEquals(FallbackAlert.IMSAK_CHANNEL, fallback.channelId)
    }

    // The Hijri correction shifts the date and Ramadan, and stays within ±2 days.
    @Test fun hijriCorrectionShiftsDateAndRamadan() {
        val date = LocalDate.of(2025, 3, 10)
        assertEquals("11 Ramadan 1446 H", HijriCalendar.label(date, 1))
        assertEquals("8 Ramadan 1446 H", HijriCalendar.label(date, -2))
        assertEquals(LocalDate.of(2025, 2, 28), HijriCalendar.ramadan(date, 1).start)
        assertEquals(LocalDate.of(2025, 3, 2), HijriCalendar.ramadan(date, -1).start)
        val next = HijriCalendar.ramadan(LocalDate.of(2025, 4, 15), 0)
        assertEquals(Triple(1447, LocalDate.of(2026, 2, 18), LocalDate.of(2026, 3, 19)), Triple(next.year, next.start, next.end))
        assertEquals(1, next.day(next.start))
        assertNull(next.day(next.start.minusDays(1)))
        prefs.edit().putInt("hijri_correction", 5).commit()
        assertEquals(2, SettingsStore(ctx).read().hijriCorrection)
    }
}
