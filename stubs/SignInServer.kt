// Stands in for the account sign-in service that issues the bearer tokens WorshipAccess hands to
// WorshipHttpsTransport. Plain on purpose: any name signs in (no password), tokens are random
// strings kept in memory. It serves under /auth on the sync server's port (see SyncServer):
//   POST /auth/token   {"name":"…"}    -> {access, refresh, expiresIn, issuer, subject, generation, name}
//   POST /auth/refresh {"refresh":"…"} -> the same shape with new tokens (the old refresh token is spent)
//   POST /auth/logout  {"refresh":"…"} -> 204, the grant's tokens stop working
package stubs

import com.sun.net.httpserver.HttpServer
import java.util.UUID
import org.json.JSONObject

class SignInServer {
    class Account(val name: String, val issuer: String, val subject: String, var generation: Int)
    private class Grant(val account: Account, val refresh: String, var expiresAt: Long)

    private val accounts = HashMap<String, Account>()
    private val grants = HashMap<String, Grant>()
    /** Seconds an access token lives. */
    private val lifetimeSeconds = 3600L

    fun install(server: HttpServer) {
        server.createContext("/auth/") { exchange ->
            val body = runCatching { JSONObject(exchange.requestText()) }.getOrNull()
            val issuer = "https://${exchange.requestHeaders.getFirst("Host")}"
            synchronized(this) {
                val name = body?.optString("name").orEmpty().trim()
                val spent = body?.optString("refresh").orEmpty()
                val grant = grants.values.firstOrNull { spent.isNotEmpty() && it.refresh == spent }
                when {
                    exchange.requestMethod != "POST" -> exchange.reply(405, error("METHOD_NOT_ALLOWED"))
                    exchange.requestURI.path == "/auth/token" && name.isNotEmpty() ->
                        exchange.reply(200, issue(accounts.getOrPut(name.lowercase()) {
                            Account(name, issuer, "user-" + UUID.nameUUIDFromBytes(name.lowercase().toByteArray()), 1)
                        }))
                    exchange.requestURI.path == "/auth/refresh" && grant != null -> {
                        grants.values.remove(grant)
                        exchange.reply(200, issue(grant.account))
                    }
                    exchange.requestURI.path == "/auth/logout" -> {
                        grants.values.removeIf { it.refresh == spent }
                        exchange.reply(204, "")
                    }
                    exchange.requestURI.path == "/auth/refresh" -> exchange.reply(401, error("INVALID_GRANT"))
                    else -> exchange.reply(400, error("INVALID_REQUEST"))
                }
            }
        }
    }

    private fun issue(account: Account): String {
        val access = UUID.randomUUID().toString()
        val grant = Grant(account, UUID.randomUUID().toString(), System.currentTimeMillis() + lifetimeSeconds * 1000)
        grants[access] = grant
        return JSONObject().put("access", access).put("refresh", grant.refresh).put("expiresIn", lifetimeSeconds)
            .put("issuer", account.issuer).put("subject", account.subject)
            .put("generation", account.generation.toString()).put("name", account.name).toString()
    }

    /** The account an access token belongs to and whether it has expired, or null if unknown. */
    @Synchronized fun holder(access: String): Pair<Account, Boolean>? =
        grants[access]?.let { it.account to (it.expiresAt <= System.currentTimeMillis()) }

    @Synchronized fun account(name: String): Account? = accounts[name.lowercase()]

    /** Makes every access token issued so far expired, as if their time ran out. */
    @Synchronized fun expireTokens() = grants.values.forEach { it.expiresAt = 0 }

    companion object {
        fun error(code: String, retryable: Boolean = false): String =
            JSONObject().put("error", JSONObject().put("code", code).put("retryable", retryable)).toString()
    }
}
