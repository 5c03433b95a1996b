package id.garrilor.sholat

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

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
            // Checked before each chunk is written, so a body longer than expected is rejected as
            // soon as it passes voice.bytes.
            require(copied <= voice.bytes) { "Ukuran audio tidak sesuai" }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            progress(copied)
        }
    }
    // Produces lower-case hex to match the stored sha256 strings; a negative byte such as -1
    // formats as "ff".
    val hash = digest.digest().joinToString("") { "%02x".format(it) }
    // On failure target still holds the copied bytes; both callers delete their staged file in
    // finally.
    require(copied == voice.bytes && hash == voice.sha256) { "Verifikasi audio gagal" }
}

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
internal const val USER_AGENT = "Sholat/0.1 (https://sholat.example)"
