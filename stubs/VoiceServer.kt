// Stands in for upload.wikimedia.org, where AdzanVoices downloads the second adzan voice (the
// fixed URL in AdzanVoices.kt). The test JVM's jdk.net.hosts.file (stubs/hosts) maps that host
// to the loopback address, so this server listens on the https port 443 there and serves the
// placeholder stubs/voice/Azan.ogg whose size and sha256 the voice list carries.
package stubs

import java.io.File

class VoiceServer(port: Int = 443) {
    private val server = stubServer(port)
    val file = File(System.getProperty("stubs.dir") ?: "stubs", "voice/Azan.ogg")

    init {
        server.createContext("/") { exchange ->
            if (exchange.requestMethod != "GET" || exchange.requestURI.path != "/wikipedia/commons/8/86/Azan.ogg") {
                exchange.reply(404, "Not Found", "text/plain")
            } else {
                exchange.responseHeaders.set("Content-Type", "audio/ogg")
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
