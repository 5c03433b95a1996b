package stubs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import id.garrilor.sholat.*
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScratchH6Test {
    private fun post(url: String, body: String): JSONObject {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test fun flow() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val sync = Stubs.sync()
        val account = WorshipAccount(ctx)
        println("guest owner " + account.owner())
        account.signIn(sync.origin, "Aisyah")
        println("owner " + account.owner())
        println("1 " + account.sync(false))
        val service = WorshipService(ctx)
        val slot = WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER)
        val catalog = ReadingCatalog.load(ctx)
        service.saveSequence(slot, listOf(catalog[0].entry.copy(entryId = UUID.randomUUID().toString())))
        println("pending " + service.pendingChangeCount())
        println("2 " + account.sync(true))
        println("server " + sync.snapshot("Aisyah").getJSONObject("collections").getJSONObject("subuh.after"))
        // other device
        val t = post(sync.origin + "/auth/token", """{"name":"aisyah"}""")
        val other = WorshipHttpsTransport(sync.origin, t.getString("generation"), object : WorshipAccess {
            override fun bearer() = t.getString("access"); override fun refresh() = false })
        val rev = sync.snapshot("Aisyah").getJSONObject("collections").getJSONObject("subuh.after").getString("revision")
        println("other " + other.upload(WorshipUpload(UUID.randomUUID().toString(), "subuh.after", rev,
            JSONObject().put("entries", JSONArray().put(JSONObject().put("entryId", UUID.randomUUID().toString()).put("contentId", catalog[1].entry.contentId).put("contentVersion", catalog[1].entry.contentVersion).put("repeatCount", 7))).toString())).status)
        service.saveSequence(slot, listOf(catalog[2].entry.copy(entryId = UUID.randomUUID().toString())))
        println("3 " + account.sync(true))
        val doc = JSONObject(service.remoteSnapshot()!!).getJSONObject("collections").getJSONObject("subuh.after")
        println("doc " + doc)
        val ids = doc.getJSONArray("conflicts").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        service.chooseConflictVersion("subuh.after", doc.getString("revision"), ids, ids[0])
        println("4 " + account.sync(true))
        println("local " + service.sequence(slot).map { it.title + "x" + it.repetitions })
        println("server " + sync.snapshot("Aisyah").getJSONObject("collections").getJSONObject("subuh.after"))
        sync.failNext(503); println("5 " + account.sync(true))
        sync.failNext(429, retryAfterSeconds = 60); println("6 " + account.sync(true)); println("6b " + account.sync(true))
        WorshipService(ctx).saveSyncRuntime(JSONObject())
        sync.expireTokens()
        service.saveDisplayPreferences(ReadingDisplay(true, false, true, 1.5f))
        println("7 " + account.sync(true))
        sync.failNext(410, "ACCOUNT_DELETED"); println("8 " + account.sync(true)); println("8b " + account.sync(true))
        account.signOut()
        println("after sign out " + account.owner() + " " + account.sync(true))
        account.signIn(sync.origin, "Aisyah"); println("9 " + account.sync(true))
        sync.renewGeneration("Aisyah"); println("10 " + account.sync(true))
        account.signIn(sync.origin, "Aisyah"); println("11 " + account.sync(true))
    }
}
