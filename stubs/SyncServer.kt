// Stands in for the worship sync server that WorshipHttpsTransport talks to (/v1 API):
//   GET  /v1/snapshot                  -> the account's eleven documents
//   PUT  /v1/documents/{key}           {"baseRevision","value"} -> applied, or 409 REVISION_CONFLICT
//   POST /v1/documents/{key}/resolve   {"baseRevision","conflictIds","chosenVersionId"}
// Documents keep revisions; an upload made against an old revision is kept as a conflict
// candidate until a resolve picks a version. PUT and POST are replayed by Idempotency-Key. Every
// request needs a bearer token issued by SignInServer (served on the same port under /auth) and
// the account's generation in X-Account-Generation. Error replies happen only when a test asks
// for them (failNext, expireTokens).
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SyncServer(port: Int = 0) {
    val signIn = SignInServer()
    private val server = stubServer(port)
    /** The https origin the app's server setting takes; sign-in lives at origin + "/auth". */
    val origin: String get() = "https://localhost:${server.address.port}"

    private class Version(val id: String, val baseRevision: String, val value: JSONObject)
    private class Document(var revision: Int, var head: Version, val conflicts: MutableList<Version> = mutableListOf())
    private class Store(val generation: String) {
        val documents = (listOf("subuh", "dzuhur", "ashar", "maghrib", "isya").flatMap { listOf("$it.before", "$it.after") }
            .associateWith { JSONObject().put("entries", JSONArray()) } + ("preferences" to JSONObject()
            .put("showArabic", true).put("showLatin", true).put("showTranslation", true).put("fontScale", 1.0)))
            .mapValues { Document(1, Version(UUID.randomUUID().toString(), "r0", it.value)) }
        var revision = 1
        /** Idempotency-Key -> request text, status and reply body. */
        val replies = HashMap<String, Triple<String, Int, String>>()
    }
    private class Failure(val status: Int, val code: String, val retryAfterSeconds: Long)

    private val stores = HashMap<String, Store>()
    private val failures = ArrayDeque<Failure>()

    init {
        signIn.install(server)
        server.createContext("/v1/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    /** The next request to /v1 fails with this status and error code (Retry-After when > 0). */
    @Synchronized fun failNext(status: Int, code: String = "HTTP_$status", retryAfterSeconds: Long = 0) {
        failures.addLast(Failure(status, code, retryAfterSeconds))
    }

    fun expireTokens() = signIn.expireTokens()

    /** What GET /v1/snapshot would answer for this account now. */
    @Synchronized fun snapshot(name: String): JSONObject = snapshot(store(requireNotNull(signIn.account(name))))

    fun stop() = server.stop(0)

    private fun store(account: SignInServer.Account) =
        stores.getOrPut(account.subject) { Store(account.generation.toString()) }

    private fun handle(exchange: HttpExchange) {
        val request = exchange.requestText()
        val holder = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(signIn::holder)
        failures.removeFirstOrNull()?.let { failure ->
            if (failure.retryAfterSeconds > 0) exchange.responseHeaders.set("Retry-After", failure.retryAfterSeconds.toString())
            return exchange.reply(failure.status, SignInServer.error(failure.code, failure.status == 429 || failure.status >= 500))
        }
        if (holder == null) return exchange.reply(401, SignInServer.error("INVALID_TOKEN"))
        if (holder.second) return exchange.reply(401, SignInServer.error("TOKEN_EXPIRED", true))
        val store = store(holder.first)
        if (exchange.requestHeaders.getFirst("X-Account-Generation") != store.generation) {
            return exchange.reply(409, SignInServer.error("ASSOCIATION_REQUIRED"))
        }
        val path = exchange.requestURI.path.removePrefix("/v1/")
        if (exchange.requestMethod == "GET" && path == "snapshot") return exchange.reply(200, snapshot(store).toString())
        val operationId = exchange.requestHeaders.getFirst("Idempotency-Key")
            ?: return exchange.reply(400, SignInServer.error("IDEMPOTENCY_KEY_REQUIRED"))
        store.replies[operationId]?.let { (earlier, status, body) ->
            return if (earlier != "${exchange.requestMethod} $path $request") exchange.reply(422, SignInServer.error("IDEMPOTENCY_KEY_REUSED"))
            else exchange.reply(status, JSONObject(body).put("replayed", true).toString())
        }
        val (status, body) = runCatching { apply(store, exchange.requestMethod, path, operationId, JSONObject(request)) }
            .getOrElse { 422 to JSONObject(SignInServer.error("INVALID_REQUEST")) }
        if (status != 422 && status != 404) store.replies[operationId] = Triple("${exchange.requestMethod} $path $request", status, body.toString())
        exchange.reply(status, body.toString())
    }

    private fun apply(store: Store, method: String, path: String, operationId: String, request: JSONObject): Pair<Int, JSONObject> {
        val resolve = path.endsWith("/resolve")
        val key = path.removePrefix("documents/").removeSuffix("/resolve")
        val document = store.documents[key]
        if (document == null || !path.startsWith("documents/") || method != (if (resolve) "POST" else "PUT")) {
            return 404 to JSONObject(SignInServer.error("NOT_FOUND"))
        }
        val reply = JSONObject().put("operationId", operationId)
        val base = request.getString("baseRevision")
        if (!resolve) {
            val value = request.getJSONObject("value")
            // Only the document's own shape is accepted; the app checks the details on reading.
            require(value.keys().asSequence().toSet() == document.head.value.keys().asSequence().toSet())
            val version = Version(UUID.randomUUID().toString(), base, value)
            val conflict = base != "r${document.revision}"
            if (conflict) document.conflicts += version else document.head = version
            changed(store, document)
            if (!conflict) return 200 to reply.put("outcome", "applied").put("document", json(store, key, document))
            return 409 to reply.put("error", JSONObject(SignInServer.error("REVISION_CONFLICT")).getJSONObject("error"))
                .put("document", json(store, key, document)).put("candidateId", version.id)
        }
        val offered = request.getJSONArray("conflictIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
        if (base != "r${document.revision}" || offered.sorted() != document.conflicts.map { it.id }.sorted()) {
            return 409 to reply.put("error", JSONObject(SignInServer.error("RESOLUTION_CHANGED")).getJSONObject("error"))
                .put("document", json(store, key, document))
        }
        val chosen = request.getString("chosenVersionId")
        document.head = (document.conflicts + document.head).first { it.id == chosen }
        document.conflicts.clear()
        changed(store, document)
        return 200 to reply.put("outcome", "applied").put("document", json(store, key, document))
    }

    private fun changed(store: Store, document: Document) { document.revision++; store.revision++ }

    private fun json(store: Store, key: String, document: Document): JSONObject = JSONObject()
        .put("schemaVersion", 1).put("generation", store.generation).put("key", key)
        .put("revision", "r${document.revision}").put("headVersionId", document.head.id).put("value", document.head.value)
        .put("conflicts", JSONArray(document.conflicts.map {
            JSONObject().put("id", it.id).put("baseRevision", it.baseRevision).put("value", it.value)
        }))

    private fun snapshot(store: Store): JSONObject = JSONObject().put("schemaVersion", 1)
        .put("generation", store.generation).put("snapshotRevision", "s${store.revision}").put("initialized", true)
        .put("collections", JSONObject().apply {
            store.documents.filterKeys { it != "preferences" }.forEach { (key, document) -> put(key, json(store, key, document)) }
        })
        .put("preferences", json(store, "preferences", store.documents.getValue("preferences")))
}
