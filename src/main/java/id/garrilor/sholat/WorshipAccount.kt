package id.garrilor.sholat

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/**
 * The signed-in account, kept in the SharedPreferences file "account": the sync server's origin
 * ("server"), the tokens the sign-in service issued and the identity they name. The sign-in
 * service answers on the same origin under /auth. Every call that reaches the network blocks, so
 * callers run it off the main thread.
 */
class WorshipAccount(context: Context) : WorshipAccess {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val server: String get() = prefs.getString("server", "")!!
    val name: String? get() = prefs.getString("name", null)

    /** Null while signed out; WorshipService uses it as its default owner. */
    fun owner(): WorshipOwner.Account? = prefs.getString("issuer", null)?.let {
        WorshipOwner.Account(it, prefs.getString("subject", "")!!, prefs.getString("generation", "")!!)
    }

    // The transport's own check decides what counts as a server address: https, host and port only.
    fun validServer(value: String): Boolean = runCatching { WorshipHttpsTransport(value.trim(), "1", this) }.isSuccess

    override fun bearer(): String? = prefs.getString("access", null)

    /**
     * False only when the service refuses the refresh token; a network failure throws
     * IOException, which WorshipSync treats as a retry instead of a lost sign-in.
     */
    override fun refresh(): Boolean {
        val token = prefs.getString("refresh", null) ?: return false
        store(call("refresh", JSONObject().put("refresh", token)) ?: return false)
        return true
    }

    fun signIn(server: String, name: String) {
        check(prefs.edit().putString("server", server.trim().trimEnd('/')).commit())
        store(call("token", JSONObject().put("name", name.trim())) ?: error("Masuk belum berhasil. Periksa nama dan alamat server."))
        // A new sign-in ends the states WorshipSync keeps until something outside it changes them
        // (SIGN_IN_REQUIRED and the account deletion states).
        WorshipService(context, owner()!!).saveSyncRuntime(JSONObject())
    }

    /** The server is told to drop the tokens when it can be reached; the device forgets them anyway. */
    fun signOut() {
        prefs.getString("refresh", null)?.let { token -> runCatching { call("logout", JSONObject().put("refresh", token)) } }
        check(prefs.edit().remove("access").remove("refresh").remove("issuer").remove("subject")
            .remove("generation").remove("name").commit())
    }

    /**
     * WorshipSync answers ASSOCIATION_REQUIRED until a server snapshot is stored, so the first
     * sync of an account pulls one before the run.
     */
    fun sync(manual: Boolean): WorshipSyncResult {
        val owner = owner() ?: return WorshipSyncResult("SIGN_IN_REQUIRED")
        val service = WorshipService(context, owner)
        val transport = WorshipHttpsTransport(server, owner.generation, this)
        if (service.remoteSnapshot() == null) {
            val request = service.beginSnapshotRead()
            val reply = runCatching { transport.snapshot() }.getOrNull()
            if (reply?.status == 200) {
                service.acceptRemoteSnapshot(request, JSONObject(reply.body).apply { remove("replayed") }.toString())
            }
        }
        return WorshipSync(service, transport).run(manual)
    }

    private fun store(reply: JSONObject) = check(prefs.edit()
        .putString("access", reply.getString("access")).putString("refresh", reply.getString("refresh"))
        .putString("issuer", reply.getString("issuer")).putString("subject", reply.getString("subject"))
        .putString("generation", reply.getString("generation")).putString("name", reply.optString("name"))
        .commit())

    /** Null when the sign-in service answers anything but 200. */
    private fun call(path: String, body: JSONObject): JSONObject? {
        val connection = URI("$server/auth/$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != 200) return null
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
