/*
 * Checks the alarm-readiness page, the voice and alarm settings, audio import and adzan voice
 * verification under Robolectric. The UI tests open MainActivity past the location intro and tap a
 * home row, then wait until the changed preferences and the shadow AlarmManager show the effect of
 * each control. Exact alarms are granted before every test, so the settings changes that rebuild
 * the schedule can set their alarms. The import test swaps in a metadata retriever that looks up
 * duration and audio-track data by a file's leading bytes, and the verification test feeds
 * verifiedCopy and AdzanVoices streams and files of chosen sizes.
 */
package id.garrilor.sholat

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import id.garrilor.sholat.AlarmTestKit.waitForText
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.Stubs

/**
 * The import probes a temporary file of random name, so this retriever keys each file's
 * metadata by its first four bytes instead of its path.
 */
@Implements(MediaMetadataRetriever::class)
class HeadKeyedRetriever : ShadowMediaMetadataRetriever() {
    /**
     * Reads up to four bytes and uses them as the key for addMetadata, so a file beginning with
     * "good" reports the metadata registered under "good" whatever its path; a shorter file gives
     * a shorter key.
     */
    @Implementation
    public override fun setDataSource(path: String) =
        setDataSource(DataSource.toDataSource(File(path).inputStream().use { String(it.readNBytes(4)) }))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SoundAndReadinessTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = AlarmTestKit.ctx
    private val prefs get() = AlarmTestKit.prefs

    @After fun stopStubs() = Stubs.stop()

    /** Opens the app past the first-launch sheet on the page of a home row. */
    private fun open(row: String): ActivityScenario<MainActivity> {
        // Committed before launch so the first-launch sheet does not cover the home rows.
        prefs.edit().putBoolean("location_intro_shown", true).commit()
        return AlarmTestKit.launch().also {
            compose.waitForText(row)
            compose.onNodeWithText(row).performScrollTo().performClick()
        }
    }

    @Before fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    // J6: the readiness page lists the alarms, schedules the one-minute test with a countdown and
    // cancels it, and clears the diagnostics log.
    @Test fun j6ReadinessTestAlarmCountdownCancelAndClearLog() {
        open("Kesiapan alarm").use {
            compose.waitForText("Tes adzan dalam 1 menit")
            compose.onNodeWithText("Isya").assertExists()
            compose.onNodeWithText("Tes adzan dalam 1 menit").performScrollTo().performClick()
            compose.waitForText("Tes berbunyi dalam", substring = true)
            // Id 100 is the test alarm; its planned time is kept under this key.
            val at = prefs.getLong("scheduled_100", 0)
            // Scheduled one minute ahead, so with the time the test has taken it is between 30 and
            // 60 seconds away.
            assertTrue(at - System.currentTimeMillis() in 30_000..60_000)
            assertEquals(at, AlarmTestKit.alarms().getValue(100).triggerAtMs)
            compose.onNodeWithText("Tes alarm dijadwalkan satu menit lagi", substring = true).assertExists()
            compose.onNodeWithText("Batalkan tes").performScrollTo().performClick()
            compose.waitUntil(5_000) { !prefs.contains("scheduled_100") }
            assertFalse(100 in AlarmTestKit.alarms())
            // The snackbar of the test covers the bottom of the page until it goes.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Tes dijadwalkan", substring = true).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Hapus catatan").performScrollTo().performClick()
            compose.waitForText("Belum ada catatan. Jalankan tes adzan.")
        }
    }

    // J7: the voices (phone tone, the built-in voice verified again, the second voice downloaded
    // from its stand-in), the imsak switch and a prayer's offset, each saved with new alarms.
    @Test fun j7VoicesImsakSwitchAndOffsetRebuildAlarms() {
        Stubs.voice()
        open("Suara & alarm").use {
            compose.onNodeWithText("Nada alarm HP").performScrollTo().performClick()
            compose.waitUntil(5_000) { prefs.getString("audio_selection", null) == "tone" }
            // Choosing the phone tone removes the copied voice file.
            assertFalse(SettingsStore(ctx).audioFile.exists())
            compose.onNodeWithText("Adzan 1 · 2:34").performScrollTo().performClick()
            compose.waitUntil(10_000) { prefs.getString("audio_selection", null) == "builtin" }
            // 6,768 bytes is the built-in voice's size, the same one verifiedCopy checks for
            // adzanVoices[0] below.
            assertEquals(6_768L, SettingsStore(ctx).audioFile.length())
            compose.onNodeWithText("Adzan 2 · 3:03").performScrollTo().performClick()
            compose.waitUntil(20_000) { prefs.getString("audio_selection", null) == "alternative" }
            // The downloaded second voice is cached under its own name and also copied to the file
            // the alarm plays.
            assertEquals(6_607L, File(ctx.filesDir, "voice-alternative.ogg").length())
            assertEquals(6_607L, SettingsStore(ctx).audioFile.length())

            // The first toggle on the page is the imsak switch, as the wait on imsak_enabled
            // confirms.
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            compose.waitUntil(5_000) { prefs.getBoolean("imsak_enabled", false) }
            assertEquals(AlarmTestKit.alarms().getValue(5).triggerAtMs, prefs.getLong("scheduled_5", 0))
            val subuh = prefs.getLong("scheduled_0", 0)
            compose.onAllNodesWithContentDescription("Tambah").onFirst().performScrollTo().performClick()
            // The first "Tambah" button raises Subuh's offset by one minute.
            compose.waitUntil(5_000) { prefs.getInt("offset_SUBUH", 0) == 1 }
            // The rebuild moves Subuh's alarm by that minute: 60,000 ms.
            assertEquals(subuh + 60_000, prefs.getLong("scheduled_0", 0))
        }
    }

    // J7: importing an audio file keeps it only within 20 MB and 10 minutes with an audio track;
    // a refused file leaves the earlier recording.
    @Test @Config(shadows = [HeadKeyedRetriever::class])
    fun j7ImportChecksSizeAndDuration() {
        // Built but not created; only its importAudio method is used.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val store = SettingsStore(ctx)
        fun import(head: String, size: Long = 4): String {
            val file = File(ctx.cacheDir, "pick").apply { writeText(head) }
            // Pads the file with zero bytes, or cuts it, to the requested size; the default of 4
            // matches the head's length.
            RandomAccessFile(file, "rw").use { it.setLength(size) }
            return activity.importAudio(Uri.fromFile(file), store)
        }
        // Durations are in milliseconds: 600,001 is one over ten minutes, and "mute" reports no
        // audio track.
        listOf("good" to "5000", "long" to "600001", "mute" to "5000").forEach { (head, duration) ->
            ShadowMediaMetadataRetriever.addMetadata(head, MediaMetadataRetriever.METADATA_KEY_DURATION, duration)
            ShadowMediaMetadataRetriever.addMetadata(head, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, if (head == "mute") "no" else "yes")
        }
        val saved = "Rekaman tersimpan dan dapat diputar offline. Jalankan tes untuk memeriksa suaranya."
        val refused = "Audio tidak dapat diimpor. Gunakan file audio yang valid, maksimal 20 MB dan 10 menit. Rekaman sebelumnya tetap tersimpan."
        assertEquals(saved, import("good"))
        assertEquals("import", prefs.getString("audio_selection", null))
        // The three refusals are a recording over ten minutes, one with no audio track and one of
        // 20,971,521 bytes, one byte past 20 × 1024 × 1024.
        assertEquals(listOf(refused, refused, refused), listOf(import("long"), import("mute"), import("good", 20_971_521)))
        // The refused imports leave the earlier 4-byte recording in place.
        assertEquals(4L, store.audioFile.length())
        // Exactly 20,971,520 bytes is still accepted.
        assertEquals(saved, import("good", 20_971_520))
        // No temporary .import file is left behind after the accepted and refused imports.
        assertTrue(ctx.filesDir.list()!!.none { it.endsWith(".import") })
    }

    // Voice checks: a wrong size or checksum is refused with its message, a corrupt cached voice
    // keeps the earlier choice, and a download failing the check installs nothing.
    @Test fun voiceVerificationRejectsSizeAndChecksum() {
        val target = File(ctx.cacheDir, "voice")
        fun copyError(bytes: ByteArray) = runCatching { verifiedCopy(bytes.inputStream(), target, adzanVoices[0]) }.exceptionOrNull()?.message
        // One byte more than the expected 6,768 is reported as a size mismatch, while the right
        // size with wrong content, and a shorter stream, fail as a verification error.
        assertEquals("Ukuran audio tidak sesuai", copyError(ByteArray(6_769)))
        assertEquals("Verifikasi audio gagal", copyError(ByteArray(6_768)))
        assertEquals("Verifikasi audio gagal", copyError(ByteArray(100)))

        val voices = AdzanVoices(ctx).apply { initialize() }
        // A file of the right size with wrong content is planted where the second voice is cached,
        // so selecting it must verify it again.
        File(ctx.filesDir, "voice-alternative.ogg").writeBytes(ByteArray(6_607))
        assertEquals("Verifikasi audio gagal", runCatching { voices.select(adzanVoices[1]) }.exceptionOrNull()?.message)
        // After the refusal the selection and the played file stay on the built-in voice.
        assertEquals("builtin", voices.selected())
        assertEquals(6_768L, SettingsStore(ctx).audioFile.length())

        Stubs.voice()
        val progress = mutableListOf<Float>()
        // A copy with its own id and a checksum the served bytes do not match.
        val tampered = adzanVoices[1].copy(id = "tampered", sha256 = "0".repeat(64))
        val failure = runCatching { runBlocking { voices.download(tampered) { progress += it } } }.exceptionOrNull()
        assertEquals("Verifikasi audio gagal", failure?.message)
        // Progress reaches 1, so the whole file arrives before the check rejects it.
        assertEquals(1f, progress.last())
        // Nothing is cached under the rejected voice's id.
        assertFalse(voices.cached(tampered))
    }
}
