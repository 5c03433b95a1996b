/*
 * Drives the account path end to end under Robolectric. It points the "account" preferences at the
 * Stubs sync origin, signs in through Settings, then checks two things side by side: the app's
 * visible sync status, and the snapshot the Stubs server holds, read back through Stubs.sync().
 * Local sequences are written straight through WorshipService, so each "Sinkronkan sekarang" tap
 * has pending changes to send. Stubs.stop runs after the test, so no server state is carried into
 * another test.
 */
package id.garrilor.sholat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import id.garrilor.sholat.AlarmTestKit.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AccountSyncTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs after every test, pass or fail, so the Stubs server never outlives the test that
     * started it.
     */
    @After fun stopStubs() = Stubs.stop()

    /**
     * org.json's getJSONObject and getJSONArray throw when a key is absent, so this only answers
     * once the server's snapshot for "Aisyah" holds a "subuh.after" collection.
     */
    private fun serverEntries() = Stubs.sync().snapshot("Aisyah").getJSONObject("collections")
        .getJSONObject("subuh.after").getJSONObject("value").getJSONArray("entries")

    // J15: Settings' "Akun" group signs in against the stand-in, the first sync pulls the
    // server's snapshot, and an edited sequence reaches the server on "Sinkronkan sekarang".
    // Two documents changed by another client as well end in conflicts, settled one at a time.
    @Test fun j15SignInPullsThenUploadsAnEditedSequence() {
        val ctx = AlarmTestKit.ctx
        AlarmTestKit.prefs.edit().putBoolean("location_intro_shown", true).commit()
        // Only the "server" key of the file WorshipAccount reads is seeded. With no issuer stored,
        // owner() is null, so the app starts signed out and the UI sign-in is the first to store
        // tokens.
        ctx.getSharedPreferences("account", 0).edit().putString("server", Stubs.sync().origin).commit()
        AlarmTestKit.launch().use {
            compose.waitForText("Pengaturan")
            compose.onAllNodesWithText("Pengaturan").onFirst().performClick()
            compose.waitForText("Nama akun")
            compose.onNode(hasSetTextAction() and hasText("Nama akun")).performScrollTo().performTextInput("Aisyah")
            compose.onNodeWithText("Masuk").performScrollTo().performClick()
            compose.waitForText("Tersinkron dengan server.")
            compose.onNodeWithText("Masuk sebagai Aisyah").assertExists()
            // Built after sign-in, so its default owner is the signed-in account. The non-null
            // snapshot shows that the pull WorshipAccount.sync makes when no remote snapshot is
            // stored has already happened.
            val service = WorshipService(ctx)
            assertNotNull(service.remoteSnapshot())

            val reading = ReadingCatalog.load(ctx).first().entry
            // Saved through the service, not the UI, which leaves exactly one pending change for
            // the next sync to upload.
            service.saveSequence(WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER), listOf(reading))
            compose.onNodeWithText("Sinkronkan sekarang").performScrollTo().performClick()
            // Two waits in order: first until the server holds the single entry, then until
            // "Menyinkronkan…" disappears, so the status and pending-count checks see the finished
            // run.
            compose.waitUntil(15_000) { serverEntries().length() == 1 }
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Menyinkronkan…").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Tersinkron dengan server.").assertExists()
            assertEquals(reading.contentId, serverEntries().getJSONObject(0).getString("contentId"))
            assertEquals(0, service.pendingChangeCount())

            val account = WorshipAccount(ctx)
            val theirs = ReadingCatalog.load(ctx)[1].entry
            // For each slot, another client saves a different reading first and must get 200. Only
            // then is the local edit saved, so both Maghrib and Isya differ from the server on the
            // next sync.
            listOf(Prayer.MAGHRIB, Prayer.ISYA).map { WorshipSlot(it, ReadingSide.AFTER) }.forEach { slot ->
                assertEquals(200, otherDeviceSaves(account, slot, theirs))
                service.saveSequence(slot, listOf(reading))
            }
            compose.onNodeWithText("Sinkronkan sekarang").performScrollTo().performClick()
            compose.waitForText("Ada versi berbeda di server. Pilih versi yang dipakai.")
            compose.onNodeWithText("Sesudah Maghrib").assertExists()
            // Conflicts are listed one at a time, Maghrib first. Picking the phone's version and
            // applying it removes Maghrib and brings up Isya.
            compose.onAllNodesWithText("Versi dari HP ini").onFirst().performScrollTo().performClick()
            compose.onNodeWithText("Pakai versi terpilih").performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Sesudah Maghrib").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Sesudah Isya").assertExists()
            // With Maghrib settled, onNodeWithText needs a single match, so only one "Versi dari
            // HP ini" may remain here.
            compose.onNodeWithText("Versi dari HP ini").performScrollTo().performClick()
            compose.onNodeWithText("Pakai versi terpilih").performScrollTo().performClick()
            compose.waitForText("Tersinkron dengan server.")
            assertEquals(0, service.pendingChangeCount())
        }
    }
}
