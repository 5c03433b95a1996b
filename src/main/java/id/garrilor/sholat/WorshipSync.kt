/*
 * Runs one locked sync pass: it reads the saved runtime to decide whether to skip, sends queued
 * resolutions, uploads pending documents, then reads and stores a remote snapshot and derives an
 * overall state. Every exit except the early skips goes through persist, which saves a fresh
 * runtime object via saveSyncRuntime, and the next run reads it back through syncRuntime. Server
 * failures pass through failure, which picks a terminal state or a retry with backoff. Any
 * non-handled reply ends the pass at once, so later uploads and the snapshot wait for the next
 * run.
 */
package id.garrilor.sholat

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class WorshipSync(
    private val service: WorshipService,
    private val transport: WorshipSyncTransport,
    private val now: () -> Long = System::currentTimeMillis,
    private val jitter: () -> Double = Math::random,
) {
    @Synchronized
    fun run(manual: Boolean = false): WorshipSyncResult {
        val runtime = service.syncRuntime()
        // Account states that only user action can clear skip all work and return the stored
        // runtime without saving it again.
        if (setOf("SIGN_IN_REQUIRED", "ACCOUNT_DELETED", "ACCOUNT_DELETING").contains(runtime.optString("state"))) return result(runtime)
        // The server's Retry-After window blocks even manual runs.
        if (runtime.optLong("retryNotBefore") > now()) return result(runtime)
        // A manual run may skip the backoff wait, except after RATE_LIMITED; for example, a manual
        // run after NETWORK_UNAVAILABLE proceeds at once.
        if (runtime.optLong("nextAttemptAt") > now() && !(manual && runtime.optString("code") != "RATE_LIMITED")) return result(runtime)
        if (service.remoteSnapshot() == null) return persist("ASSOCIATION_REQUIRED")

        try {
            // A 200 must echo this operationId with outcome "applied"; otherwise require throws
            // and the pass ends as INVALID_SERVER_RESPONSE.
            service.resolutions().forEach { operation ->
                val reply = transport.resolve(operation)
                when {
                    reply.status == 200 -> JSONObject(reply.body).let { body ->
                        require(body.getString("operationId") == operation.operationId && body.getString("outcome") == "applied")
                        service.recordResolutionApplied(operation, body.getJSONObject("document"))
                    }
                    reply.status == 409 && errorCode(reply) == "RESOLUTION_CHANGED" -> JSONObject(reply.body).let { body ->
                        require(body.getString("operationId") == operation.operationId)
                        // The returned document is validated before the raw body is recorded.
                        service.validateRemoteDocument(operation.documentKey, body.getJSONObject("document"))
                        service.recordResolutionChanged(operation, reply.body)
                    }
                    else -> return failure(reply)
                }
            }
            service.pendingDocuments().forEach { key ->
                if (service.uploadProblem(key) != null) return@forEach
                val expected = service.confirmedRevision(key) ?: return persist("ASSOCIATION_REQUIRED")
                val operation = service.prepareUpload(key, expected) ?: return@forEach
                val reply = transport.upload(operation)
                when {
                    reply.status == 200 -> JSONObject(reply.body).let { body ->
                        require(body.getString("operationId") == operation.operationId && body.getString("outcome") == "applied")
                        val remote = service.validateRemoteDocument(key, body.getJSONObject("document"))
                        // If recordUploadApplied returns false, check throws
                        // IllegalStateException, which also ends as INVALID_SERVER_RESPONSE.
                        check(service.recordUploadApplied(operation.operationId, remote))
                    }
                    reply.status == 409 && errorCode(reply) == "REVISION_CONFLICT" -> JSONObject(reply.body).let { body ->
                        require(body.getString("operationId") == operation.operationId)
                        service.validateRemoteDocument(key, body.getJSONObject("document"))
                        // This recorded body later makes the state CONFLICTS through its
                        // REVISION_CONFLICT code.
                        service.recordUploadProblem(key, reply.body)
                    }
                    // These rejections mark only this document and let the loop continue. A 409
                    // with ASSOCIATION_REQUIRED falls through to failure.
                    reply.status in setOf(400, 413, 422) || (reply.status == 409 && errorCode(reply) != "ASSOCIATION_REQUIRED") ->
                        service.recordUploadProblem(key, reply.body)
                    else -> return failure(reply)
                }
            }

            // The request from beginSnapshotRead must be handed to acceptRemoteSnapshot for this
            // same read.
            val request = service.beginSnapshotRead()
            val snapshotReply = transport.snapshot()
            if (snapshotReply.status != 200) return failure(snapshotReply)
            val snapshot = JSONObject(snapshotReply.body)
            // A present replayed flag must be a Boolean and is stripped before the snapshot is
            // stored.
            if (snapshot.has("replayed")) {
                require(snapshot.get("replayed") is Boolean)
                snapshot.remove("replayed")
            }
            service.acceptRemoteSnapshot(request, snapshot.toString())
            val problems = service.pendingDocuments().mapNotNull { service.uploadProblem(it) }
            val collections = snapshot.getJSONObject("collections")
            // Every collection and the preferences object must carry a conflicts array, or
            // JSONException ends the pass.
            val states = collections.keys().asSequence().map { collections.getJSONObject(it) }.toList() + snapshot.getJSONObject("preferences")
            // The first match wins: server conflicts or a revision-conflict problem, then other
            // problems, then pending changes.
            val state = when {
                states.any { it.getJSONArray("conflicts").length() > 0 } -> "CONFLICTS"
                problems.any { JSONObject(it).optJSONObject("error")?.optString("code") == "REVISION_CONFLICT" } -> "CONFLICTS"
                problems.isNotEmpty() -> "NEEDS_ATTENTION"
                service.pendingChangeCount() > 0 -> "PENDING"
                else -> "CURRENT"
            }
            return persist(state)
        } catch (e: IOException) {
            // A network error has no server floor, so only backoff sets the next attempt.
            return retry("NETWORK_UNAVAILABLE", 0)
        } catch (e: IllegalArgumentException) {
            return persist("NEEDS_ATTENTION", "INVALID_SERVER_RESPONSE")
        } catch (e: IllegalStateException) {
            // The snapshot's own checks fail with error() and check(), which throw this instead.
            return persist("NEEDS_ATTENTION", "INVALID_SERVER_RESPONSE")
        } catch (e: JSONException) {
            return persist("NEEDS_ATTENTION", "INVALID_SERVER_RESPONSE")
        }
    }

    private fun failure(reply: WorshipSyncReply): WorshipSyncResult {
        return when {
            reply.status == 429 -> retry("RATE_LIMITED", reply.retryAfterSeconds)
            reply.status >= 500 -> retry(errorCode(reply), reply.retryAfterSeconds)
            reply.status == 401 -> persist("SIGN_IN_REQUIRED", errorCode(reply))
            reply.status == 410 -> persist("ACCOUNT_DELETED", errorCode(reply))
            reply.status == 423 -> persist("ACCOUNT_DELETING", errorCode(reply))
            reply.status == 404 || errorCode(reply) == "ASSOCIATION_REQUIRED" -> persist("ASSOCIATION_REQUIRED", errorCode(reply))
            else -> persist("NEEDS_ATTENTION", errorCode(reply))
        }
    }

    /**
     * A body that is not JSON or has no error.code gives a fallback code; a 502 with an HTML body
     * yields "HTTP_502".
     */
    private fun errorCode(reply: WorshipSyncReply) = runCatching {
        JSONObject(reply.body).getJSONObject("error").getString("code")
    }.getOrDefault("HTTP_${reply.status}")

    // Exponential backoff with jitter, never earlier than the server's Retry-After.
    private fun retry(code: String, retryAfterSeconds: Long): WorshipSyncResult {
        // The stored attempt count grows by one per retry and is capped at 30.
        val next = (service.syncRuntime().optInt("attempts") + 1).coerceAtMost(30)
        // The delay doubles from 1 s and is capped at 300 s; attempts 4 gives 8000 ms. With jitter
        // 0.4 that becomes 8000 × 0.7 = 5600 ms. A Retry-After of 10 s gives a floor of 10000 ms,
        // so the next attempt comes in 10 s.
        val delay = 1_000L.shl((next - 1).coerceAtMost(9)).coerceAtMost(300_000L)
        val jittered = (delay * (.5 + jitter().coerceIn(0.0, 1.0) * .5)).toLong()
        val floor = retryAfterSeconds.coerceIn(0L, 31_536_000L) * 1_000L
        return persist("RETRY", code, now() + maxOf(jittered, floor), next, if (retryAfterSeconds > 0) now() + retryAfterSeconds.coerceAtMost(31_536_000L) * 1_000L else 0)
    }

    /**
     * Fields not passed reset to zero or empty, so any non-retry outcome clears the attempt count
     * and both wait times.
     */
    private fun persist(state: String, code: String = "", next: Long = 0, attempts: Int = 0, retryNotBefore: Long = 0): WorshipSyncResult =
        JSONObject().put("state", state).put("code", code).put("nextAttemptAt", next).put("attempts", attempts).put("retryNotBefore", retryNotBefore).let {
            service.saveSyncRuntime(it)
            result(it)
        }

    /**
     * A runtime with no state reads as CURRENT.
     */
    private fun result(value: JSONObject) = WorshipSyncResult(value.optString("state", "CURRENT"), value.optString("code"), value.optLong("nextAttemptAt"))
}
