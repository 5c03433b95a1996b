// Starts and stops the stand-ins of this folder for tests and the launcher; each starts on first
// use and keeps running until stop(). The sync server also carries the sign-in service.
package stubs

import java.net.BindException

object Stubs {
    private var sync: SyncServer? = null
    private var geocode: GeocodeServer? = null
    private var voice: VoiceServer? = null

    /** Sync and sign-in; point the app's account "server" setting at sync().origin. */
    @Synchronized fun sync(): SyncServer = sync ?: SyncServer().also { sync = it }

    /** Reverse geocoding; point LocationNames' "endpoint" setting at geocode().endpoint. */
    @Synchronized fun geocode(): GeocodeServer = geocode ?: GeocodeServer().also { geocode = it }

    /**
     * The voice download on port 443. Another Robolectric sandbox of this JVM holds its own copy
     * of this object; if that one already serves the port, the same file is served, so it is kept.
     */
    @Synchronized fun voice() {
        if (voice == null) voice = try { VoiceServer() } catch (e: BindException) { null }
    }

    @Synchronized fun stop() {
        sync?.stop(); geocode?.stop(); voice?.stop()
        sync = null; geocode = null; voice = null
    }
}
