package id.garrilor.sholat

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import id.garrilor.sholat.AlarmTestKit.waitForText
import id.garrilor.sholat.WorshipKit.tap
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs

/** What the worship tests share: launching past the first-launch sheet, catalog entries, alarms and notifications. */
internal object WorshipKit {
    val jakarta: ZoneId = ZoneId.of("Asia/Jakarta")
    /**
     * Uses the Jakarta zone rather than the JVM default, so the day matches the one the app
     * computes its schedule for.
     */
    fun today(): LocalDate = LocalDate.now(jakarta)
    /**
     * single() throws unless exactly one catalog entry carries the id.
     */
    fun reading(id: String) = ReadingCatalog.load(AlarmTestKit.ctx).single { it.entry.contentId == id }.entry
    /**
     * Returns the message of whatever the block throws, or null when it completes normally.
     */
    fun message(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    /** MainActivity in fixed mode with the intro already settled, place names from the geocode stand-in. */
    fun launch(intent: Intent = Intent(AlarmTestKit.ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // Both writes use commit rather than apply, so the values are on disk before the activity
        // reads them on its first start.
        AlarmTestKit.prefs.edit().putString("location_mode", LocationMode.FIXED.name).commit()
        AlarmTestKit.ctx.getSharedPreferences("location_names", 0).edit().putString("endpoint", Stubs.geocode().endpoint).commit()
        return ActivityScenario.launch(intent)
    }

    /**
     * Scrolls the node's enclosing scroll container first, so nodes below the visible height are
     * on screen before the click; nodes in dialogs and bars are clicked with performClick
     * directly.
     */
    fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    /**
     * Matches on the class name of the saved intent's component, so alarms with no operation or no
     * component are left out.
     */
    fun alarmsFor(receiver: Class<*>) = shadowOf(AlarmTestKit.ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { alarm -> alarm.operation?.let { shadowOf(it).savedIntent.component?.className } == receiver.name }

    fun notifications(channel: String): List<Notification> =
        shadowOf(AlarmTestKit.ctx.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == channel }
}

// The width stays at 320dp: wider, a dialog holding a text field never idles under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
class SequenceAndMomentTest {
    /**
     * Empty rule, because each test launches MainActivity itself through ActivityScenario instead
     * of through the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = AlarmTestKit.ctx

    @After fun stopStubs() = Stubs.stop()

    // A row's icon buttons (menu, minus, plus) carry no text; every row here has all three.
    private val iconButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and !hasText("", substring = true)

    private fun rowMenu(row: Int, action: String) {
        // Every row contributes three icon buttons, in the order menu, minus, plus, so row n's
        // menu is node n*3; row 2 is node 6.
        compose.onAllNodes(iconButton)[row * 3].tap()
        compose.onNodeWithText(action).performClick()
    }

    // J8: the editor takes catalog readings and a duration activity, sets a target and days,
    // removes and reorders rows, saves, copies to another slot, and asks before dropping a draft.
    @Test fun j8EditorBuildsSavesCopiesAndGuardsUnsavedChanges() {
        // The slot edited below and read back after saving and after the discarded draft.
        val subuh = WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER)
        WorshipKit.launch().use {
            compose.onNodeWithText("Rangkaian").performClick()
            compose.onNodeWithText("Sesudah Subuh · 0").tap()
            compose.onNodeWithText("Atur Bacaan Sekarang").tap()
            // The three catalog readings become rows 0, 1 and 2 in the order they are tapped.
            listOf("Istighfar", "Tasbih", "Tahmid").forEach { compose.onNodeWithText(it).tap() }
            compose.onNodeWithText("Selesai").performClick()
            // Adds a duration activity named "Jalan pagi" lasting 10 minutes, which becomes row 3.
            compose.onNodeWithText("Tambah Kegiatan").tap()
            compose.onNodeWithText("Nama kegiatan").performTextInput("Jalan pagi")
            compose.onNodeWithText("Durasi (menit)").performClick()
            compose.onNode(hasSetTextAction() and hasText("Durasi (menit)")).performTextReplacement("10")
            compose.onNodeWithText("Simpan").performClick()
            // Only one field shows exactly "3", the first reading's count; changing it to 7 gives
            // Istighfar's 7 in the assertion below.
            compose.onNode(hasSetTextAction() and hasText("3")).performTextReplacement("7")
            // Tapping the first "Jm" chip leaves Friday out of the first row's days, as the days
            // assertion below checks.
            compose.onAllNodesWithText("Jm")[0].tap()
            // Removing row 2 (Tahmid) leaves Istighfar, Tasbih, Jalan pagi; moving the new row 2
            // up then gives Istighfar, Jalan pagi, Tasbih.
            rowMenu(2, "Hapus")
            rowMenu(2, "Naikkan")
            compose.onNodeWithText("Simpan Rangkaian").tap()
            val saved = WorshipService(ctx).sequence(subuh)
            assertEquals(listOf("Istighfar" to 7, "Jalan pagi" to 10, "Tasbih" to 33), saved.map { it.title to it.repetitions })
            assertEquals(listOf(ItemKind.READING, ItemKind.DURATION, ItemKind.READING), saved.map { it.kind })
            assertEquals(DayOfWeek.entries - DayOfWeek.FRIDAY, saved[0].days.sorted())

            compose.onNodeWithText("Salin ke waktu lain").tap()
            compose.onNodeWithText("Sesudah Isya").tap()
            compose.onNodeWithText("Salin").performClick()
            val copy = WorshipService(ctx).sequence(WorshipSlot(Prayer.ISYA, ReadingSide.AFTER))
            // Entry ids are blanked before comparing, so every other field of the copy must match
            // the saved rows.
            assertEquals(saved.map { it.copy(entryId = "") }, copy.map { it.copy(entryId = "") })
            // The copy gets new entry ids, none shared with the source slot.
            assertTrue(copy.none { c -> saved.any { it.entryId == c.entryId } })

            // Adds Takbir without saving, so leaving for the schedule tab must ask about the
            // draft.
            compose.onNodeWithText("Tambah Bacaan").tap()
            compose.onNodeWithText("Takbir").tap()
            compose.onNodeWithText("Selesai").performClick()
            compose.onNodeWithText("Jadwal").performClick()
            compose.onNodeWithText("Simpan Perubahan?").assertExists()
            compose.onNodeWithText("Buang").performClick()
            compose.waitForText("Jadwal Sholat")
            // Discarding the draft leaves the stored Subuh sequence exactly as it was saved.
            assertEquals(saved, WorshipService(ctx).sequence(subuh))
        }
    }

    // J9: a moment added from home gets its daily reminder alarm; the alarm's receiver posts a
    // notification opening MainActivity on that moment; the editor renames and deletes it.
    @Test fun j9MomentAddRemindEditAndDelete() {
        WorshipKit.launch().use {
            compose.onNodeWithText("Momen").tap()
            compose.onNodeWithText("Nama momen").performTextInput("Dhuha")
            // Entered as "7:30"; the list line and the stored time read 07:30.
            compose.onNodeWithText("Waktu (JJ:MM, boleh kosong)").performTextInput("7:30")
            // The only toggle inside the dialog turns the reminder on, which is the fourth field
            // of the expected Moment.
            compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
            compose.onNodeWithText("Simpan").performClick()
            compose.waitForText("Dhuha · 07:30")
            val moment = WorshipService(ctx).moments().single()
            assertEquals(Moment(moment.id, "Dhuha", LocalTime.of(7, 30), true), moment)

            val alarm = WorshipKit.alarmsFor(MomentReminders.Receiver::class.java).single()
            val at = Instant.ofEpochMilli(alarm.triggerAtMs)
            assertEquals(LocalTime.of(7, 30), at.atZone(WorshipKit.jakarta).toLocalTime())
            // The reminder is the next 07:30 in Jakarta, at most one day ahead of now.
            assertTrue(at in Instant.now()..Instant.now().plusSeconds(86_400))
            // Fires the receiver by hand with a copy of the registered intent, as the system would
            // deliver it.
            MomentReminders.Receiver().onReceive(ctx, Intent(shadowOf(alarm.operation).savedIntent))
            val posted = WorshipKit.notifications(MomentReminders.CHANNEL).single()
            assertEquals("Dhuha", posted.extras.getString(Notification.EXTRA_TITLE))
            val open = shadowOf(posted.contentIntent).savedIntent
            // Tapping the notification opens MainActivity with the moment's id in the MOMENT
            // extra.
            assertEquals(MainActivity::class.java.name to moment.id, open.component?.className to open.getStringExtra(MainActivity.MOMENT))

            compose.onNodeWithText("Atur Rangkaian").tap()
            compose.onNodeWithText("Ubah Momen").tap()
            compose.onNodeWithText("Nama momen").performTextReplacement("Dhuha pagi")
            compose.onNodeWithText("Simpan").performClick()
            compose.waitForText("Dhuha pagi · 0")
            assertEquals("Dhuha pagi", WorshipService(ctx).moment(moment.id)?.name)
            compose.onNodeWithText("Hapus Momen").tap()
            compose.onNodeWithText("Hapus").performClick()
            compose.waitForIdle()
            assertEquals(emptyList<Moment>(), WorshipService(ctx).moments())
            // Deleting the moment also removes its reminder alarm.
            assertNull(WorshipKit.alarmsFor(MomentReminders.Receiver::class.java).singleOrNull())
        }
    }

    // J10: the sheet starts with the after-prayer readings ticked; those left ticked are added to
    // the chosen slot and the recommendations are marked done. The screen is tall enough for the
    // sheet to open fully.
    @Config(qualifiers = "w320dp-h3000dp")
    @Test fun j10RecommendationsApplyChosenReadingsToSlot() {
        WorshipKit.launch().use {
            // Requiring a click action picks the tappable Isya entry, not other nodes that show
            // the same text.
            compose.onNode(hasText("Isya") and hasClickAction()).tap()
            compose.onNodeWithText("Pilih bacaan dari koleksi").tap()
            // The sheet starts with these ticked, so tapping unticks them and neither appears in
            // the applied sequence below.
            listOf("Tasbih", "Ayat Kursi (awal)").forEach { compose.onNodeWithText(it).tap() }
            compose.onNodeWithText("Terapkan ke Sesudah Isya").tap()
            // Waits until the slot's summary shows the first applied reading before reading the
            // store.
            compose.waitForText("• Istighfar · 3x")
            val service = WorshipService(ctx)
            assertEquals(
                listOf("istighfar", "allahumma-antas-salam", "tahmid", "takbir", "tahlil", "doa-sesudah-sholat"),
                service.sequence(WorshipSlot(Prayer.ISYA, ReadingSide.AFTER)).map { it.contentId },
            )
            assertTrue(service.recommendationsDismissed())
            compose.onNodeWithText("Rekomendasi Bacaan").assertDoesNotExist()
        }
    }
}
