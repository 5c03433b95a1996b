/*
 * Drives the app's start-up and location features on Robolectric, through the launched UI, through
 * LocationModeController and DeviceLocation directly, and through the zone file reader. Location
 * input comes from the shadowed LocationManager, which allowLocation unlocks and fix feeds.
 * Outcomes are read back from the shared preferences, the shadowed AlarmManager and the compose
 * tree. The zone-file test writes crafted files into throwaway APKs and clears the resolver's
 * static cache around each read.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationManagerCompat
import id.garrilor.sholat.AlarmTestKit.waitForText
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import stubs.Stubs

/**
 * The 411×1400dp screen is tall, yet lower items are still reached with performScrollTo before
 * they are clicked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StartAndLocationTest {
    /**
     * An empty rule starts no activity; AlarmTestKit.launch() starts one and the rule finds the
     * composition it hosts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Getters, not stored values, so each access asks AlarmTestKit again instead of keeping what
     * existed when the class was built.
     */
    private val ctx get() = AlarmTestKit.ctx
    private val prefs get() = AlarmTestKit.prefs
    /**
     * The shadow of the system LocationManager, used to switch location and providers on or off
     * and to push simulated fixes.
     */
    private val locations get() = shadowOf(ctx.getSystemService(LocationManager::class.java))

    /**
     * Runs after every test, failed ones included, so no stub carries over into the next test.
     */
    @After fun stopStubs() = Stubs.stop()

    /**
     * Builds a GPS fix with a default accuracy of 20 m, stamped with the current wall-clock and
     * elapsed-realtime values so any age computed from it is near zero.
     */
    private fun fix(lat: Double, lon: Double, accuracy: Float = 20f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; this.accuracy = accuracy
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * With no arguments it grants nothing new and only turns on location and the GPS provider, as
     * the error test relies on.
     */
    private fun allowLocation(vararg permissions: String) {
        shadowOf(ctx).grantPermissions(*permissions)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    // J1: the launcher initialises the voice and channels, shows today's schedule of the saved
    // city with the next prayer, and on first launch opens the location sheet.
    @Test fun j1StartShowsSavedCityScheduleAndLocationSheet() {
        // The city is saved before launch, so start-up reads Makassar instead of the default
        // Jakarta.
        SettingsStore(ctx).save(Preferences(city = cities.first { it.name == "Makassar" }))
        AlarmTestKit.launch().use {
            compose.waitForText("Waktu sholat dihitung dari lokasi", substring = true)
            // The test pins the built-in selection and the exact length of the audio file written
            // on start.
            assertEquals("builtin", prefs.getString("audio_selection", null))
            assertEquals(6_768L, SettingsStore(ctx).audioFile.length())
            // Each channel id doubles as the failure message, naming whichever channel is missing.
            listOf(AdzanService.CHANNEL, FallbackAlert.CHANNEL, FallbackAlert.IMSAK_CHANNEL, FallbackAlert.SAHUR_CHANNEL)
                .forEach { assertNotNull(it, NotificationManagerCompat.from(ctx).getNotificationChannel(it)) }
            // Expected times come from the same schedule code and the stored settings, formatted
            // as HH:mm in the city's zone.
            val upcoming = PrayerSchedule.upcoming(Instant.now(), SettingsStore(ctx).read())
            val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(java.time.ZoneId.of("Asia/Makassar"))
            Prayer.entries.map { p -> hhmm.format(upcoming.first { it.prayer == p }.at) }
                .forEach { assertTrue(it, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
            compose.onNodeWithText("Berikutnya").assertExists()
            compose.onNodeWithText("Asia/Makassar").assertExists()
        }
    }

    // J2: the sheet's fixed city from the list applies city and zone and rebuilds the alarms; the
    // data licence opens; "Selesai" ends the first-launch sheet.
    @Test fun j2SheetFixedCityRebuildsAlarmsAndShowsLicence() {
        // Exact alarms are allowed, so the rebuild really registers alarms and stores their times.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AlarmTestKit.launch().use {
            compose.waitForText("Kota tetap")
            // Key 1 is the alarm the automatic test matches to Zuhur; its time before the change
            // is kept for comparison.
            val jakartaDzuhur = prefs.getLong("scheduled_1", 0)
            compose.onNodeWithText("Kota tetap").performScrollTo().performClick()
            compose.onNodeWithText("Makassar").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(listOf("Makassar", "Asia/Makassar", "FIXED"), listOf("city", "location_zone", "location_mode").map { prefs.getString(it, null) })
            assertTrue(prefs.getLong("scheduled_1", 0) != jakartaDzuhur)
            // The stored time must equal the alarm actually registered under key 1.
            assertEquals(prefs.getLong("scheduled_1", 0), AlarmTestKit.alarms().getValue(1).triggerAtMs)
            compose.onNodeWithText("Lisensi data").performScrollTo().performClick()
            compose.onNodeWithText("Lisensi data zona waktu").assertExists()
            compose.onNodeWithText("Tutup").performClick()
            compose.onNodeWithText("Selesai").performScrollTo().performClick()
            compose.waitForText("Asia/Makassar")
            // After "Selesai" the flag recording the first-launch sheet as shown is true.
            assertTrue(prefs.getBoolean("location_intro_shown", false))
        }
    }

    // J2: automatic on opening takes the device fix, finds its zone in the bundled file, applies
    // it with new alarms, and the top bar names the place through the geocode stand-in.
    @Test fun j2AutomaticOnOpenAppliesFixZoneAndPlaceName() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        allowLocation(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.simulateLocation(fix(-5.1477, 119.4327))
        // The mode is stored by enum name and committed synchronously, so it is in place when the
        // activity reads it.
        prefs.edit().putString("location_mode", LocationMode.ON_OPEN.name).commit()
        AlarmTestKit.launch().use {
            // Locating and zone lookup finish asynchronously, so the test polls the stored zone
            // for up to 15 seconds.
            compose.waitUntil(15_000) { prefs.getString("location_zone", null) == "Asia/Makassar" }
            assertEquals("Lokasi perangkat", prefs.getString("city", null))
            assertEquals(LocationUpdate.APPLIED.message, prefs.getString("location_status", null))
            // The expected Zuhur is computed from the settings as they stand after the fix was
            // applied.
            val dzuhur = PrayerSchedule.nextAlarms(Instant.now(), SettingsStore(ctx).read()).first { it.prayer == Prayer.ZUHUR }
            assertEquals(dzuhur.at.toEpochMilli(), AlarmTestKit.alarms().getValue(1).triggerAtMs)
            compose.waitForText("Makassar")
        }
    }

    // J2: travel mode registers background updates; a fix delivered to them moves the schedule.
    @Test fun j2TravelModeRegistersAndAppliesBackgroundFix() {
        // Travel mode also needs background location, so both permissions are granted.
        allowLocation(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val controller = LocationModeController(ctx)
        controller.selectMode(LocationMode.TRAVEL)
        assertEquals("Permintaan lokasi latar belakang terdaftar; pembaruan berkala dapat ditunda Android.", controller.travelStatus())
        locations.simulateLocation(fix(-2.5337, 140.7181))
        // Idling the main looper delivers the simulated fix to the registered updates before the
        // zone is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Asia/Jayapura", prefs.getString("location_zone", null))
    }

    // Device location failures leave the schedule as it was, with the reason.
    @Test fun deviceLocationErrorsKeepTheSchedule() {
        // Runs one blocking locate and returns the thrown message, or null if it succeeds.
        fun error() = runCatching { runBlocking { DeviceLocation(ctx).locate() } }.exceptionOrNull()?.message
        assertEquals("Izinkan lokasi saat aplikasi digunakan.", error())
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setLocationEnabled(false)
        assertEquals("Lokasi HP nonaktif. Aktifkan lokasi lalu coba kembali.", error())
        allowLocation()
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With coarse access only, GPS is not asked, so no provider is left.
        assertEquals("Penyedia lokasi belum tersedia. Aktifkan lokasi presisi atau pilih kota manual.", error())
        // The mode is selected through one controller and the fixes are then offered to a new one.
        LocationModeController(ctx).selectMode(LocationMode.ON_OPEN)
        val controller = LocationModeController(ctx)
        // beginRequest hands out the request value that accept takes; a point the zone data cannot
        // settle gives ZONE_UNCERTAIN.
        assertEquals(LocationUpdate.ZONE_UNCERTAIN, controller.accept(controller.beginRequest(), fix(-10.0, 80.0)))
        // A known point with 9,000 m accuracy is refused as INVALID.
        assertEquals(LocationUpdate.INVALID, controller.accept(controller.beginRequest(), fix(-5.1477, 119.4327, accuracy = 9_000f)))
        // After both refusals the city is still the default Jakarta.
        assertEquals("Jakarta", SettingsStore(ctx).read().city.name)
    }

    // The zone file: a quadtree of zone ids behind a magic number; anything malformed or any box
    // across two zones gives no zone.
    @Test fun zoneFileParsingAndRejections() {
        // The static field holding the parsed zone file; clearing it with set(null, null) makes
        // the next resolve read the new file.
        val cache = BundledOfflineZoneResolver::class.java.getDeclaredField("loaded").apply { isAccessible = true }
        var apk = 0
        fun resolve(file: ByteArray, lat: Double, lon: Double): String? {
            // Each call writes its own numbered APK holding the file at the asset path the
            // resolver reads.
            val path = File(ctx.cacheDir, "zones-${apk++}.apk")
            ZipOutputStream(path.outputStream()).use { it.putNextEntry(ZipEntry("assets/timezones/world-2026c.tzqz")); it.write(file) }
            val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
            // addAssetPath is reached by reflection so a bare AssetManager serves assets from that
            // APK.
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, path.path)
            val context = object : ContextWrapper(ctx) {
                // The wrapper returns itself as application context, so the crafted assets are
                // seen even if the resolver goes through getApplicationContext.
                override fun getApplicationContext() = this
                override fun getAssets() = assets
            }
            cache.set(null, null)
            return BundledOfflineZoneResolver(context).resolve(lat, lon, 20f)
        }
        // Layout: a gzip stream holding an int magic, a short name count, the UTF names, then the
        // tree bytes.
        fun file(tree: ByteArray, names: List<String> = listOf("Asia/Jakarta", "Asia/Jayapura"), magic: Int = 0x545a5131) =
            ByteArrayOutputStream().also { out ->
                DataOutputStream(GZIPOutputStream(out)).use { data -> data.writeInt(magic); data.writeShort(names.size); names.forEach(data::writeUTF); data.write(tree) }
            }.toByteArray()
        // An inner node (0xffff, its size 14) over four leaves: south-west, south-east, north-west, north-east.
        fun quad(vararg ids: Int) = byteArrayOf(-1, -1, 0, 0, 0, 14) + ids.flatMap { listOf((it shr 8).toByte(), it.toByte()) }
        val good = file(quad(1, 2, 0, 0))
        try {
            // Ids count from 1 into the names and 0 means no zone: south-west id 1 gives
            // Asia/Jakarta, south-east id 2 gives Asia/Jayapura.
            assertEquals("Asia/Jakarta", resolve(good, -10.0, -10.0))
            assertEquals("Asia/Jayapura", resolve(good, -10.0, 10.0))
            // North-west holds id 0, so no zone.
            assertNull(resolve(good, 10.0, -10.0))
            // Longitude 0 lies on the border of the two southern leaves, which hold different
            // zones, so no zone.
            assertNull(resolve(good, -10.0, 0.0))
            // Refusals in turn: a wrong magic, no names, a tree cut to 11 of its 14 bytes, and an
            // id 3 past the two names.
            assertNull(resolve(file(quad(1, 2, 0, 0), magic = 0x545a5130), -10.0, -10.0))
            assertNull(resolve(file(quad(1, 2, 0, 0), names = emptyList()), -10.0, -10.0))
            assertNull(resolve(file(quad(1, 2, 0, 0).copyOf(11)), -10.0, -10.0))
            assertNull(resolve(file(quad(3, 2, 0, 0)), -10.0, -10.0))
        } finally {
            // Clearing again lets later reads load the real bundled file.
            cache.set(null, null)
        }
    }
}
