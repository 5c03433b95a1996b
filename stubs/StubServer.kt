// Shared by every stand-in in this folder: an https server on the loopback interface only, using
// the self-signed certificate the build makes (target/stubs/keystore.p12, named by the test JVM's
// -Dstubs.keystore), so no stand-in is reachable from outside this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Port 0 picks a free port; the server is returned unstarted so callers can add contexts. */
fun stubServer(port: Int): HttpsServer {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(requireNotNull(System.getProperty("stubs.keystore")) { "-Dstubs.keystore missing" }).use { load(it, password) }
    }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    }
}

fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun HttpExchange.requestText(): String = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
