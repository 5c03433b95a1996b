/*
 * Sends sync requests for the documents to an HTTPS server under "/v1" and wraps each outcome as a
 * WorshipSyncReply. Each public call goes through authorized, which takes a bearer token from the
 * shared WorshipAccess and calls exchange. On a 401 whose code is TOKEN_EXPIRED, it refreshes once
 * and retries. exchange opens one HttpURLConnection per request, sets the auth, generation and
 * idempotency headers, and reads a size-capped body. A missing login or an oversized body returns
 * a synthetic JSON error reply without contacting the server.
 */
package id.garrilor.sholat

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

class WorshipHttpsTransport(
    origin: String,
    private val generation: String,
    private val access: WorshipAccess,
) : WorshipSyncTransport {
    private val origin: String
    init {
        val uri = URI(origin)
        // Construction throws IllegalArgumentException for anything but a bare https origin with a
        // host and a non-blank generation.
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.path in listOf("", "/") &&
                generation.isNotBlank(),
        )
        this.origin = uri.toString().trimEnd('/')
    }

    override fun snapshot(): WorshipSyncReply =
        authorized("GET", "/snapshot")

    override fun upload(operation: WorshipUpload): WorshipSyncReply =
        authorized(
            "PUT",
            "/documents/${documentKey(operation.documentKey)}",
            operation.operationId,
            JSONObject().put("baseRevision", operation.baseRevision)
                .put("value", JSONObject(operation.valueJson)).toString(),
        )

    override fun resolve(operation: WorshipResolution): WorshipSyncReply =
        authorized(
            "POST",
            "/documents/${documentKey(operation.documentKey)}/resolve",
            operation.operationId,
            operation.bodyJson,
        )

    /**
     * Rejects any key other than "preferences" or a prayer.side pair such as "maghrib.after",
     * throwing before any connection opens.
     */
    private fun documentKey(key: String): String = key.also {
        require(
            key == "preferences" || Regex("(subuh|dzuhur|ashar|maghrib|isya)\\.(before|after)")
                .matches(key),
        )
    }

    private fun authorized(
        method: String,
        path: String,
        operationId: String? = null,
        body: String? = null,
    ): WorshipSyncReply {
        // With no token, the caller gets the same synthetic SESSION_REVOKED reply as a failed
        // refresh.
        val bearer = access.bearer() ?: return missingLogin()
        var reply = exchange(method, path, bearer, operationId, body)
        if (reply.status == 401) {
            // An unparseable 401 body yields a null code, so that 401 is returned unchanged.
            val code = runCatching {
                JSONObject(reply.body).getJSONObject("error").getString("code")
            }.getOrNull()
            if (code == "TOKEN_EXPIRED") {
                // Skip the refresh when another caller has already replaced the token.
                val refreshed = synchronized(access) {
                    // Reads as (changed && non-null) || refresh(), so refresh() runs only when the
                    // token is unchanged or now null.
                    access.bearer() != bearer && access.bearer() != null || access.refresh()
                }
                if (!refreshed) return missingLogin()
                // The retry happens at most once; its reply is returned even if it is another 401.
                reply = exchange(method, path, access.bearer() ?: return missingLogin(),
                    operationId, body)
            }
        }
        return reply
    }

    private fun missingLogin() = WorshipSyncReply(
        401,
        "{\"error\":{\"code\":\"SESSION_REVOKED\",\"retryable\":false}}",
    )

    private fun exchange(
        method: String,
        path: String,
        bearer: String,
        operationId: String?,
        body: String?,
    ): WorshipSyncReply {
        val bytes = body?.toByteArray(Charsets.UTF_8)
        // Measured in UTF-8 bytes; above 512,000 the call returns a synthetic 413 and never
        // connects.
        if (bytes != null && bytes.size > 512_000) {
            return WorshipSyncReply(413,
                "{\"error\":{\"code\":\"REQUEST_TOO_LARGE\",\"retryable\":false}}")
        }
        val connection = URI("$origin/v1$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // A 3xx comes back as the reply instead of resending the Authorization header to
            // another location.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.setRequestProperty("X-Account-Generation", generation)
            connection.setRequestProperty("Accept", "application/json")
            if (operationId != null) {
                // The retry after a refresh reuses this same key.
                connection.setRequestProperty("Idempotency-Key", operationId)
            }
            if (bytes != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Buffered, not streamed: with a streamed body the JVM drops a 401 reply body and its TOKEN_EXPIRED code.
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // errorStream can be null, in which case the reply body is empty.
            val source = if (status >= 400) connection.errorStream else connection.inputStream
            val output = ByteArrayOutputStream()
            source?.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Past 2,000,000 bytes this throws IOException; finally still disconnects.
                    if (output.size() + read > 2_000_000) {
                        throw IOException("Respons sinkronisasi terlalu besar.")
                    }
                    output.write(buffer, 0, read)
                }
            }
            // Only a numeric Retry-After is used; a date form or a missing header gives 0, and
            // negative values become 0.
            return WorshipSyncReply(status, output.toString(Charsets.UTF_8.name()),
                connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceAtLeast(0) ?: 0L)
        } finally {
            connection.disconnect()
        }
    }
}
