package id.garrilor.sholat

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Stubs

/** Another device of the account saves [entry] alone as [slot]'s first revision; the reply's status. */
internal fun otherDeviceSaves(account: WorshipAccount, slot: WorshipSlot, entry: ReadingEntry): Int {
    val value = JSONObject().put("entries", JSONArray().put(JSONObject().put("entryId", entry.entryId)
        .put("contentId", entry.contentId).put("contentVersion", entry.contentVersion).put("repeatCount", 1)))
    return WorshipHttpsTransport(account.server, account.owner()!!.generation, account)
        .upload(WorshipUpload(UUID.randomUUID().toString(), slot.documentKey, "r1", value.toString())).status
}

/** WorshipSync's states, error replies and back-off against the sync stand-in, signed in as Umar. */
@RunWith(RobolectricTestRunner::class)
class WorshipSyncRulesTest {
    private val ctx get() = AlarmTestKit.ctx
    private val server get() = Stubs.sync()
    private lateinit var account: WorshipAccount
    private val owner get() = account.owner()!!
    /**
     * These getters run on every use, so each call to service builds a new WorshipService for the
     * current owner, and owner throws while the account is signed out.
     */
    private val service get() = WorshipService(ctx, owner)

    @Before fun signInAndPull() {
        account = WorshipAccount(ctx).apply { signIn(Stubs.sync().origin, "Umar") }
        assertEquals("CURRENT", account.sync(false).state)
    }

    @After fun stopStubs() = Stubs.stop()

    /**
     * Runs once with the clock fixed at at and the jitter source fixed. access lets a test put a
     * wrapper in place of the account while the transport still uses the account's server and
     * generation.
     */
    private fun run(at: Long, manual: Boolean = true, jitter: Double = 0.0, access: WorshipAccess = account) =
        WorshipSync(service, WorshipHttpsTransport(account.server, owner.generation, access), { at }, { jitter }).run(manual)

    private fun serverDocument(key: String) = server.snapshot("Umar").getJSONObject("collections").getJSONObject(key)

    @Test fun editOnBothSidesEndsInConflictsUntilAVersionIsChosen() {
        val slot = WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER)
        // Needs at least two catalog entries: the first becomes the local edit, the second the
        // other device's.
        val (mine, theirs) = ReadingCatalog.load(ctx).map { it.entry }.let { it[0] to it[1] }
        // Another device of the account saves the same slot first.
        assertEquals(200, otherDeviceSaves(account, slot, theirs))
        service.saveSequence(slot, listOf(mine))
        assertEquals("CONFLICTS", account.sync(true).state)

        val remote = JSONObject(service.remoteSnapshot()!!).getJSONObject("collections").getJSONObject(slot.documentKey)
        val conflicts = remote.getJSONArray("conflicts")
        val ids = (0 until conflicts.length()).map { conflicts.getJSONObject(it).getString("id") }
        val candidate = JSONObject(service.uploadProblem(slot.documentKey)!!).getString("candidateId")
        service.chooseConflictVersion(slot.documentKey, remote.getString("revision"), ids, candidate)
        assertEquals("CURRENT", account.sync(true).state)
        val resolved = serverDocument(slot.documentKey)
        assertEquals(0, resolved.getJSONArray("conflicts").length())
        assertEquals(mine.contentId, resolved.getJSONObject("value").getJSONArray("entries").getJSONObject(0).getString("contentId"))
        assertEquals(listOf(mine.contentId), service.sequence(slot).map { it.contentId })
        assertEquals(0, service.pendingChangeCount())
    }

    @Test fun expiredTokenIsRefreshedOnce() {
        var refreshes = 0
        // Class delegation forwards every WorshipAccess call to account and only adds counting to
        // refresh.
        val counting = object : WorshipAccess by account {
            override fun refresh() = account.refresh().also { refreshes++ }
        }
        val before = account.bearer()
        // Marks every issued token expired, so the first request gets 401 TOKEN_EXPIRED and must
        // succeed after exactly one refresh.
        server.expireTokens()
        assertEquals("CURRENT", run(System.currentTimeMillis(), access = counting).state)
        assertEquals(1, refreshes)
        assertNotEquals(before, account.bearer())
    }

    @Test fun rateLimitAndServerErrorsBackOff() {
        val t0 = System.currentTimeMillis()
        // Retry-After holds even a manual run until it has passed.
        server.failNext(429, "RATE_LIMITED", 120)
        assertEquals(WorshipSyncResult("RETRY", "RATE_LIMITED", t0 + 120_000), run(t0))
        // The first run used up the queued 429, so a request sent here would have succeeded; RETRY
        // shows that the run did not contact the server.
        assertEquals("RETRY", run(t0 + 119_000).state)
        assertEquals("CURRENT", run(t0 + 120_001).state)

        // 5xx: 1 s doubling per attempt, jitter keeps 50–100%; a scheduled run waits, a manual one does not.
        server.failNext(503)
        // First failure: 1 000 ms × 0.5 at jitter 0 gives 500 ms.
        assertEquals(WorshipSyncResult("RETRY", "HTTP_503", t0 + 500), run(t0, jitter = 0.0))
        server.failNext(503)
        // A scheduled run before t0 + 500 sends nothing, reports the stored time and leaves the
        // queued 503 for the next run.
        assertEquals(t0 + 500, run(t0 + 400, manual = false).nextAttemptAt)
        // At t0 + 600 the wait has passed, and this run uses up the 503. The second failure
        // doubles the delay to 2 000 ms, kept whole at jitter 1.
        assertEquals(WorshipSyncResult("RETRY", "HTTP_503", t0 + 600 + 2_000), run(t0 + 600, manual = false, jitter = 1.0))
        // A manual run goes ahead despite the 5xx wait ending at t0 + 2 600.
        assertEquals("CURRENT", run(t0 + 700).state)
        // Twelve recorded attempts would double the delay far beyond five minutes, so the expected
        // 300 000 ms shows where the delay stops growing.
        service.saveSyncRuntime(JSONObject().put("attempts", 12))
        server.failNext(500)
        assertEquals(t0 + 300_000, run(t0, jitter = 1.0).nextAttemptAt)
    }

    @Test fun errorRepliesMapToStates() {
        val expected = listOf(410 to "ACCOUNT_DELETED/HTTP_410", 423 to "ACCOUNT_DELETING/HTTP_423",
            404 to "ASSOCIATION_REQUIRED/HTTP_404", 200 to "NEEDS_ATTENTION/INVALID_SERVER_RESPONSE")
        for ((status, state) in expected) {
            // Clears the run state left by the previous pass so that its back-off does not hold
            // this sync.
            service.saveSyncRuntime(JSONObject())
            // A 200 carrying an error body stands for a malformed snapshot.
            server.failNext(status)
            assertEquals(state, account.sync(true).let { "${it.state}/${it.code}" })
        }
        service.saveSyncRuntime(JSONObject())
        server.failNext(401, "SESSION_REVOKED")
        assertEquals("SIGN_IN_REQUIRED", account.sync(true).state)
        // Nothing is sent until the user signs in again.
        assertEquals("SIGN_IN_REQUIRED", account.sync(true).state)
        account.signIn(server.origin, "Umar")
        assertEquals("CURRENT", account.sync(true).state)
    }

    @Test fun snapshotValidationRejectsOtherGenerationAndMissingCollections() {
        val raw = server.snapshot("Umar")
        // Five prayers times before and after in collections, plus the separate preferences
        // document, give 11.
        assertEquals(11, WorshipSnapshot(ctx, raw.toString(), owner.generation).documents.size)
        // Appending "0" makes the expected generation differ from the snapshot's.
        assertThrows(IllegalArgumentException::class.java) { WorshipSnapshot(ctx, raw.toString(), owner.generation + "0") }
        // With a single slot missing, the whole snapshot is rejected.
        raw.getJSONObject("collections").remove("isya.after")
        assertThrows(IllegalArgumentException::class.java) { WorshipSnapshot(ctx, raw.toString(), owner.generation) }
    }
}
