/*
 * Three UI journeys under Robolectric. The first feeds the qibla screen a shadowed GPS fix and one
 * synthetic rotation-vector event; the second covers the settings tab; the third launches with the
 * MOMENT extra. Expected texts are computed with the app's own functions (QiblaDirection.bearing,
 * HijriCalendar.label) rather than written as fixed strings, so the assertions follow those
 * functions. Each test closes its scenario with use, and Stubs.stop runs afterwards.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.garrilor.sholat.AlarmTestKit.waitForText
import id.garrilor.sholat.WorshipKit.tap
import java.time.LocalTime
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class QiblaSettingsIntentTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = AlarmTestKit.ctx
    private val prefs get() = AlarmTestKit.prefs

    @After fun stopStubs() = Stubs.stop()

    // J13: the Kaaba's bearing from a device fix in Makassar; a rotation-vector event turning a
    // flat phone onto that bearing shows "MENGHADAP KIBLAT"; in fixed mode the fix can be applied
    // to the schedule.
    @Test fun j13QiblaBearingCompassFacingAndApplyingFixedLocation() {
        // Both time fields are set from the current clocks, so the fix carries present timestamps
        // rather than zero.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -5.1477; longitude = 119.4327; accuracy = 20f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Permission, location switch, provider switch and last known fix are all set up, so every
        // check the screen can make on the way to the fix finds it available.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        }
        val sensors = shadowOf(ctx.getSystemService(SensorManager::class.java))
        // Registers a rotation-vector sensor with the shadow manager; events are only delivered
        // through this instance.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also(sensors::addSensor)
        // The same function the screen uses gives the expected bearing, so the formatted text must
        // match exactly. The !! fails the test if the fix is rejected.
        val bearing = QiblaDirection.bearing(fix.latitude, fix.longitude, fix.accuracy)!!
        WorshipKit.launch().use {
            compose.onNodeWithText("Kiblat").performClick()
            // The id-ID locale uses a comma as the decimal separator; a bearing of 292.46 would
            // render as "292,5°".
            compose.waitForText(String.format(Locale.forLanguageTag("id-ID"), "%.1f°", bearing))
            compose.onNodeWithText("ARAH KIBLAT").assertExists()
            // Lying flat and turned by -θ about the vertical, the phone's azimuth is θ: here the
            // magnetic heading whose true heading is the bearing.
            val declination = GeomagneticField(fix.latitude.toFloat(), fix.longitude.toFloat(), 0f, System.currentTimeMillis()).declination
            val half = Math.toRadians(bearing - declination) / 2
            // The quaternion (0, 0, -sin(half), cos(half)) rotates only about the vertical axis,
            // which keeps the phone flat. The high accuracy status is what the "Akurasi kompas
            // tinggi" assertion below relies on.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(0f, 0f, -sin(half).toFloat(), cos(half).toFloat()))
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build())
            compose.waitForText("MENGHADAP KIBLAT")
            compose.onNodeWithText("Akurasi kompas tinggi").assertExists()

            compose.onNodeWithText("Gunakan lokasi ini untuk jadwal").tap()
            compose.onNodeWithText("Terapkan").performClick()
            // The zone is applied asynchronously, so the test polls the preferences for up to 15
            // s. Asia/Makassar is the IANA zone covering the fix.
            compose.waitUntil(15_000) { prefs.getString("location_zone", null) == "Asia/Makassar" }
            // In fixed mode the city is stored as the generic "Lokasi perangkat" label, not a
            // place name.
            assertEquals(listOf("Lokasi perangkat", "FIXED"), listOf("city", "location_mode").map { prefs.getString(it, null) })
        }
    }

    // J14: the settings tab summarises the reminders, saves the Hijri correction from its
    // stepper, opens the catalog licence and shows the version.
    @Test fun j14SettingsSummaryHijriCorrectionLicenceAndVersion() {
        WorshipKit.launch().use {
            compose.onNodeWithText("Pengaturan").performClick()
            // Fresh preferences give all five prayer reminders on and Imsak off; substring
            // matching ignores whatever else the summary line holds.
            compose.onNodeWithText("5 waktu aktif · Imsak nonaktif", substring = true).assertExists()
            // One step up from zero; the correction is read back from SettingsStore right away, so
            // the stepper saves without a separate save action.
            compose.onNodeWithContentDescription("Tambah").tap()
            compose.waitForText("+1 hari")
            assertEquals(1, SettingsStore(ctx).read().hijriCorrection)
            // The label for today is computed with the same correction of 1, so the header must
            // move by one day.
            compose.onNodeWithText(HijriCalendar.label(WorshipKit.today(), 1)).assertExists()
            compose.onNodeWithText("Lisensi katalog bacaan").tap()
            compose.onNodeWithText("Koleksi bacaan inti (sholat.core-id, versi 1)", substring = true).assertExists()
            compose.onNodeWithText("Mengerti").performClick()
            // The version sits at the bottom of the list and needs a scroll before it can be
            // asserted.
            compose.onNodeWithText("0.1.0").performScrollTo().assertExists()
        }
    }

    // J16: launching with the MOMENT extra selects that moment, so home and the editor show it.
    @Test fun j16MomentExtraSelectsTheMoment() {
        // saveMoment returns the stored moment with its id; that id is what the MOMENT extra
        // carries.
        val moment = WorshipService(ctx).saveMoment(Moment("tahajud", "Tahajud", LocalTime.of(3, 0), false))
        WorshipKit.launch(Intent(ctx, MainActivity::class.java).putExtra(MainActivity.MOMENT, moment.id)).use {
            compose.waitForText("Tahajud · 03:00")
            compose.onNodeWithText("Tahajud").assertExists()
            compose.onNodeWithText("Atur Rangkaian").tap()
            compose.onNodeWithText("Ubah Momen").assertExists()
        }
    }
}
