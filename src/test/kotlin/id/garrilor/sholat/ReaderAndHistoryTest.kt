/*
 * Covers the reader session, an activity timer ended by its alarm after the app has closed, and
 * the history views. Each test sets state through WorshipService before launching, taps through
 * the UI, then compares stored session state with what is shown. Keep-screen-on is checked on the
 * real window by walking the decor view tree, not through the stored flag alone.
 */
package id.garrilor.sholat

import android.app.Notification
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import id.garrilor.sholat.AlarmTestKit.waitForText
import id.garrilor.sholat.WorshipKit.tap
import java.time.format.TextStyle
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ReaderAndHistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = AlarmTestKit.ctx
    private val subuh = WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER)
    private val today get() = WorshipKit.today()

    @After fun stopStubs() = Stubs.stop()

    /**
     * Walks the tree depth first; true if this view or any descendant has keepScreenOn set,
     * wherever the Compose host puts the flag.
     */
    private fun View.keepsScreenOn(): Boolean =
        keepScreenOn || this is ViewGroup && (0 until childCount).any { getChildAt(it).keepsScreenOn() }

    /**
     * ActivityScenario.onActivity runs the block synchronously on the main thread, so on is set
     * before it is returned.
     */
    private fun ActivityScenario<MainActivity>.screenOn(): Boolean {
        var on = false
        onActivity { on = it.window.decorView.keepsScreenOn() }
        return on
    }

    // J11: today's session starts from home; a reading is marked up to its target, the display
    // toggles, font size and keep-screen-on are stored; steps go forward, back and are skipped;
    // the last step finishes the session and restarting begins it afresh.
    @Test fun j11ReaderMarksStepsTogglesDisplayAndFinishes() {
        val service = WorshipService(ctx)
        // Three steps: a reading, a CHECK activity and a COUNT activity with target 5. These give
        // the three slots in the counts asserted later.
        service.saveSequence(subuh, listOf(
            WorshipKit.reading("istighfar"),
            ReadingEntry.activity("Sholat sunnah", ItemKind.CHECK),
            ReadingEntry.activity("Dzikir bebas", ItemKind.COUNT, 5),
        ))
        WorshipKit.launch().use { scenario ->
            compose.onNode(hasText("Subuh") and hasClickAction()).tap()
            compose.onNodeWithText("Mulai Rangkaian").tap()
            compose.waitForText("Langkah 1 dari 3")
            assertTrue(scenario.screenOn())
            // Three taps bring the reading to its target; after that "Tandai" is disabled, so
            // further taps cannot push the count past it.
            repeat(3) { compose.onNodeWithText("Tandai").tap() }
            compose.onNodeWithText("Selesai Alhamdulillah").assertExists()
            compose.onNodeWithText("Tandai").assertIsNotEnabled()

            compose.onNodeWithText("Astaghfirullāh").assertExists()
            compose.onNodeWithText("Latin").tap()
            compose.onNodeWithText("Astaghfirullāh").assertDoesNotExist()
            compose.onNodeWithText("A+").tap()
            compose.onNodeWithText("Layar Terjaga").tap()
            compose.onNodeWithText("Layar Normal").assertExists()
            // A+ moves fontScale from 1.0 to 1.1. The Latin toggle is stored both as a global
            // preference and inside today's session.
            assertEquals(ReadingDisplay(latin = false, fontScale = 1.1f), service.displayPreferences())
            assertEquals(ReadingDisplay(latin = false, fontScale = 1.1f), service.session(subuh, today)!!.display)
            assertFalse(service.keepScreenOn())
            // After "Layar Terjaga" is toggled, the stored flag and the window must both read off;
            // checking both catches one without the other.
            assertFalse(scenario.screenOn())

            compose.onNodeWithText("Berikutnya").tap()
            compose.onNodeWithText("Belum dikerjakan").assertExists()
            compose.onNodeWithText("Lewati").tap()
            compose.onNodeWithText("Sudah dikerjakan").assertExists()
            compose.onNodeWithText("Sebelumnya").tap()
            compose.onNodeWithText("Langkah 1 dari 3").assertExists()
            repeat(2) { compose.onNodeWithText("Berikutnya").tap() }
            compose.onNodeWithText("Selesaikan").tap()
            compose.onNodeWithText("Rangkaian selesai.").assertExists()
            val done = service.session(subuh, today)!!
            // [3, 1, 0] means the reading is at target, the CHECK step is done once, and the COUNT
            // step was never tapped, yet the session is still complete.
            assertEquals(listOf(3, 1, 0), done.counts)
            assertTrue(done.complete)

            // Restarting rebuilds the session from the current sequence with all counts at zero;
            // "3 tersisa" is the first reading's remaining count.
            compose.onNodeWithText("Mulai ulang dengan susunan terbaru").tap()
            compose.onNodeWithText("3 tersisa").assertExists()
            assertEquals(listOf(0, 0, 0), service.session(subuh, today)!!.counts)
        }
    }

    // J11 and J16: a duration timer started in the reader is ended by its alarm with the app
    // closed; the receiver marks the step and posts a notification whose READER intent opens the
    // reader on that session.
    @Test fun j11TimerAlarmMarksStepAndNotificationOpensReader() {
        // A single DURATION step with value 5 and a started session, so the reader opens straight
        // on the timer step.
        WorshipService(ctx).saveSequence(subuh, listOf(ReadingEntry.activity("Jalan pagi", ItemKind.DURATION, 5)))
        WorshipService(ctx).startSession(subuh, today)
        val key = ActivityTimerAlarm.key(subuh, today)
        // The scenario closes when use ends, so the alarm below fires with no activity running.
        WorshipKit.launch(Intent(ctx, MainActivity::class.java).putExtra(MainActivity.READER, key)).use {
            compose.onNodeWithText("Mulai Timer").tap()
            compose.onNodeWithText("Timer berjalan").assertExists()
        }
        val endsAt = WorshipService(ctx).session(subuh, today)!!.timer!!.endsAt!!
        val alarm = WorshipKit.alarmsFor(ActivityTimerAlarm.Receiver::class.java).single()
        // The alarm is scheduled for exactly the timer's stored end time.
        assertEquals(endsAt, alarm.triggerAtMs)
        // The receiver is called directly with the alarm's saved intent instead of advancing the
        // clock; the result is the same path the system alarm would take.
        ActivityTimerAlarm.Receiver().onReceive(ctx, Intent(shadowOf(alarm.operation).savedIntent))
        // The step's count reaches its target of 5 without any tap.
        assertEquals(listOf(5), WorshipService(ctx).session(subuh, today)!!.counts)
        val posted = WorshipKit.notifications(ActivityTimerAlarm.CHANNEL).single()
        assertEquals("Waktu habis: Jalan pagi", posted.extras.getString(Notification.EXTRA_TITLE))
        // The notification's content intent carries the same session key, so launching it reopens
        // this session with the step shown as done.
        val open = Intent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals(key, open.getStringExtra(MainActivity.READER))
        WorshipKit.launch(open).use {
            compose.waitForText("Sudah dikerjakan")
            compose.onNodeWithText("Langkah 1 dari 1").assertExists()
        }
    }

    // J12: the history lists today's finished items by slot, the weekly view marks the weekday
    // they were done, and an earlier week is empty.
    @Test fun j12HistoryShowsFinishedItemsDailyAndWeekly() {
        val service = WorshipService(ctx)
        // Two readings, and the session is finished without any taps in the reader.
        service.saveSequence(subuh, listOf(WorshipKit.reading("istighfar"), WorshipKit.reading("tasbih")))
        service.startSession(subuh, today)
        service.markFinished(subuh, today)
        WorshipKit.launch().use {
            compose.onNodeWithText("Rangkaian").performClick()
            compose.onNodeWithText("Riwayat").tap()
            compose.waitForText("Sesudah Subuh")
            // The daily list shows Istighfar with "3x" and no Tasbih row; these assertions fix
            // that outcome for a session finished this way.
            compose.onNodeWithText("3x").assertExists()
            compose.onNodeWithText("Tasbih").assertDoesNotExist()
            compose.onNodeWithText("Mingguan").performClick()
            // The content description uses the id-ID full weekday name, for example "Senin" for
            // Monday, built the same way here.
            val day = today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("id-ID"))
            compose.onNodeWithContentDescription("Istighfar, dikerjakan $day").assertExists()
            // Going back one week must show the empty-history text, since the only finished
            // session is today's.
            compose.onNodeWithContentDescription("Minggu sebelumnya").performClick()
            compose.onNodeWithText("Belum ada item selesai yang tercatat.").assertExists()
        }
    }
}
