/*
 * Manages which adzan recording is active and fetches the optional ones. The active sound always
 * sits at the settings store's audioFile, and the "audio_selection" preference records where it
 * came from: a voice id, "import" or "tone". A voice with a download URL must be fetched into its
 * cache file first. select then copies that cache, or the bundled raw resource when there is no
 * URL. Both paths write to a temp file through verifiedCopy and move it into place only after size
 * and hash match.
 */
package id.garrilor.sholat

import android.content.Context
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class AdzanVoices(private val context: Context) {
    private val store = SettingsStore(context)
    /**
     * With no stored preference, an existing audioFile is reported as "import" and otherwise as
     * "builtin".
     */
    fun selected() = store.prefs.getString("audio_selection", null)
        ?: if (store.audioFile.exists()) "import" else "builtin"
    /**
     * A voice without a download URL is served from the raw resource, so it always counts as
     * cached.
     */
    fun cached(voice: AdzanVoice) = voice.download == null || file(voice).exists()
    private fun file(voice: AdzanVoice) = File(context.filesDir, "voice-${voice.id}.ogg")

    fun initialize() {
        // Runs only while no preference exists, so a file imported earlier is kept rather than
        // overwritten by the first listed voice.
        if (!store.prefs.contains("audio_selection")) {
            if (store.audioFile.exists()) markImported() else select(adzanVoices.first())
        }
    }

    fun markImported() {
        store.prefs.edit().putString("audio_selection", "import").commit()
    }

    fun selectTone() {
        // check throws if the delete fails, so the preference never says "tone" while an old file
        // remains.
        if (store.audioFile.exists()) check(store.audioFile.delete())
        store.prefs.edit().putString("audio_selection", "tone").commit()
    }

    fun select(voice: AdzanVoice) {
        val staged = File.createTempFile("voice-active-", ".tmp", context.filesDir)
        try {
            (voice.download?.let { file(voice).inputStream() }
                ?: context.resources.openRawResource(R.raw.adzan_builtin)).use {
                verifiedCopy(it, staged, voice)
            }
            Files.move(
                staged.toPath(),
                store.audioFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            // The preference is written only after the move succeeds; a failed check leaves the
            // previous selection and file in place.
            store.prefs.edit().putString("audio_selection", voice.id).commit()
        } finally {
            // After a successful move the temp file no longer exists, so this delete only cleans
            // up after failures.
            staged.delete()
        }
    }

    suspend fun download(voice: AdzanVoice, progress: (Float) -> Unit) {
        val connection = URL(requireNotNull(voice.download)).openConnection() as HttpURLConnection
        val staged = File.createTempFile("voice-download-", ".tmp", context.filesDir)
        coroutineContext.apply {
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // A redirect is not followed, so a 3xx response fails the HTTP_OK check.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", USER_AGENT)
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    error("Server unduhan belum tersedia")
                connection.inputStream.use { input ->
                    verifiedCopy(input, staged, voice) {
                        // This runs once per chunk, so cancelling stops the copy mid-stream; the
                        // finally block then disconnects and removes the partial file.
                        ensureActive()
                        // For example, 3384 of 6768 bytes reports 0.5.
                        progress(it.toFloat() / voice.bytes)
                    }
                }
                // This check keeps a download that was cancelled after the last chunk out of the
                // cache.
                ensureActive()
                Files.move(
                    staged.toPath(), file(voice).toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } finally {
                connection.disconnect()
                staged.delete()
            }
        }
    }
}

// Copies input to target, rejecting data whose size or SHA-256 differs from the voice's.
fun verifiedCopy(
    input: InputStream, target: File, voice: AdzanVoice, progress: (Long) -> Unit = {}
) {
    val digest = MessageDigest.getInstance("SHA-256")
    var copied = 0L
    target.outputStream().use { output ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            copied += read
            // This fails on the first chunk that goes past the expected size, before that chunk is
            // written.
            require(copied <= voice.bytes) { "Ukuran audio tidak sesuai" }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            progress(copied)
        }
    }
    // Lowercase hex with two digits per byte; Formatter treats a negative Byte as unsigned, so -1
    // gives "ff".
    val hash = digest.digest().joinToString("") { "%02x".format(it) }
    require(copied == voice.bytes && hash == voice.sha256) { "Verifikasi audio gagal" }
}

/**
 * initialize selects the first entry, so it must be the voice without a download URL.
 */
val adzanVoices = listOf(
    AdzanVoice(
        "builtin", "Adzan 1", "Adam-synagda", "2:34", 6_768,
        "8442f080d4f6d633d00fe066e1ca58780209040195c234ac33e697edd0b36ef2",
        "https://commons.wikimedia.org/wiki/File:Beautiful_adhan.ogg",
        "CC0 1.0", "https://creativecommons.org/publicdomain/zero/1.0/", null
    ),
    AdzanVoice(
        "alternative", "Adzan 2", "Andrewler", "3:03", 6_607,
        "2be345aa2382101cc5b5633702891f49eb756fd90a5769cc0b4fcd16e60d2e75",
        "https://commons.wikimedia.org/wiki/File:Azan.ogg",
        "CC BY-SA 4.0", "https://creativecommons.org/licenses/by-sa/4.0/",
        "https://upload.wikimedia.org/wikipedia/commons/8/86/Azan.ogg"
    )
)
/**
 * Sent as the User-Agent header on voice downloads.
 */
internal const val USER_AGENT = "Sholat/0.1 (https://sholat.example)"
