/*
 * Defines the three network calls WorshipSync makes, whose replies it judges by status.
 * IOException becomes a network retry there, while URISyntaxException is not caught by run and
 * reaches its caller.
 */
package id.garrilor.sholat

import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONException

interface WorshipSyncTransport {
    /**
     * A JSONException from upload is caught by run as INVALID_SERVER_RESPONSE.
     */
    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun upload(operation: WorshipUpload): WorshipSyncReply

    @Throws(IOException::class, URISyntaxException::class)
    fun resolve(operation: WorshipResolution): WorshipSyncReply

    @Throws(IOException::class, URISyntaxException::class)
    fun snapshot(): WorshipSyncReply
}
