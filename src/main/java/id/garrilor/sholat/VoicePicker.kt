/*
 * Renders the adzan voice settings group: downloadable voices, an optional imported-recording row,
 * the built-in alarm tone, and buttons to preview the stored audio or start an import. Picking an
 * uncached voice starts a coroutine that downloads it on the IO dispatcher, with a progress bar
 * and cancel button, and then selects it. The selection is re-read from AdzanVoices whenever
 * resetKey changes. One MediaPlayer held in Compose state plays the preview, and stopPreview
 * releases it before voice changes and imports, on ON_STOP, and on dispose. Choice rows and
 * buttons are disabled while a download or an import runs.
 */
package id.garrilor.sholat

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun VoicePicker(
    importing: Boolean,
    resetKey: Int,
    importAudio: () -> Unit,
    message: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val voices = remember { AdzanVoices(context) }
    // Keyed on resetKey, so the caller can force a fresh read of the stored choice after changing
    // it elsewhere; otherwise local state would keep the old value.
    var selected by remember(resetKey) { mutableStateOf(voices.selected()) }
    var busy by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Kept only so the Batal button can cancel the download. It is never cleared, but cancelling a
    // finished job has no effect.
    var job by remember { mutableStateOf<Job?>(null) }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    val scope = rememberCoroutineScope()

    // Releases and forgets the preview player. With no player it does nothing, so every caller can
    // invoke it unconditionally.
    fun stopPreview() {
        player?.release()
        player = null
    }

    // Stops the preview when the host stops, and again when this composable leaves, so audio never
    // outlives the screen. Keyed on lifecycle so a new owner gets a fresh observer.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopPreview()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            stopPreview()
        }
    }

    // Combines the local download flag with the caller's import flag; every control that changes
    // or plays audio checks this.
    val idle = !busy && !importing

    SettingsGroup("Suara adzan") {
        Column(Modifier.selectableGroup()) {
            adzanVoices.forEach { voice ->
                ChoiceRow(
                    selected = selected == voice.id,
                    title = "${voice.title} · ${voice.duration}",
                    supporting = "${voice.credit} · ${voice.license} · ${
                        if (voices.cached(voice)) "tersedia offline" else "unduh 1,5 MB"
                    }",
                    onClick = {
                        if (selected == voice.id) return@ChoiceRow
                        stopPreview()
                        busy = true
                        progress = 0f
                        job = scope.launch {
                            // Clicking the already selected voice returns early above, so this
                            // path runs only for a real change, and stopPreview has already
                            // released any player.
                            try {
                                withContext(Dispatchers.IO) {
                                    if (!voices.cached(voice)) {
                                        voices.download(voice) { progress = it }
                                    }
                                    // Throws if Batal was pressed while the download was still
                                    // finishing, so a cancelled download is never selected.
                                    ensureActive()
                                    voices.select(voice)
                                }
                                // Only assigned after select succeeds, so on any failure the row
                                // highlight stays on the previous voice.
                                selected = voice.id
                                message("${voice.title} aktif dan siap diputar offline.")
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                message("Audio belum dapat disiapkan. Periksa koneksi lalu coba lagi. Suara sebelumnya tetap digunakan.")
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // are always re-enabled.
                                busy = false
                            }
                        }
                    },
                    enabled = idle,
                )
                Row(Modifier.padding(start = 56.dp)) {
                    // Opens the voice's source page in whatever app handles ACTION_VIEW for that
                    // URI.
                    TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(voice.source))) }) {
                        Text("Sumber")
                    }
                    TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(voice.licenseUrl))) }) {
                        Text("Lisensi")
                    }
                }
                GroupDivider()
            }
            // Shown only while the stored choice is "import"; its click does nothing because
            // importing goes through the button below.
            if (selected == "import") {
                ChoiceRow(
                    selected = true,
                    title = "Rekaman pribadi",
                    supporting = "Diimpor dari HP ini dan diputar offline.",
                    onClick = {},
                )
            }
            // Tone selection runs synchronously on the main thread. runCatching turns any failure
            // into a message and leaves selected untouched.
            ChoiceRow(
                selected = selected == "tone",
                title = "Nada alarm HP",
                supporting = "Nada alarm bawaan Android.",
                onClick = {
                    stopPreview()
                    runCatching { voices.selectTone() }
                        .onSuccess {
                            selected = "tone"
                            message("Menggunakan nada alarm bawaan.")
                        }
                        .onFailure { message("Pilihan suara belum dapat diubah.") }
                },
                enabled = idle,
            )
            if (busy) {
                Row(
                    Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The progress is passed as a lambda, so the indicator reads the state value
                    // the download writes.
                    LinearProgressIndicator({ progress }, Modifier.weight(1f))
                    TextButton({ job?.cancel() }) { Text("Batal") }
                }
            }
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        if (player != null) stopPreview() else {
                            val nextPlayer = MediaPlayer()
                            try {
                                // Always previews SettingsStore's audioFile, not anything taken
                                // from the rows above.
                                nextPlayer.setDataSource(SettingsStore(context).audioFile.absolutePath)
                                nextPlayer.setOnCompletionListener { stopPreview() }
                                // Returning true marks the error as handled, so MediaPlayer does
                                // not also call the completion listener.
                                nextPlayer.setOnErrorListener { _, _, _ ->
                                    stopPreview()
                                    message("Pratinjau tidak dapat diputar.")
                                    true
                                }
                                nextPlayer.setOnPreparedListener { it.start() }
                                // Assigned before prepareAsync, so the button flips to "Hentikan"
                                // at once and a second tap can release the player while it is
                                // still preparing.
                                player = nextPlayer
                                nextPlayer.prepareAsync()
                            } catch (e: Exception) {
                                nextPlayer.release()
                                player = null
                                message("Pratinjau tidak dapat diputar.")
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = idle && selected != "tone",
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // The icon and label both follow whether a player exists, not whether it is
                    // actually playing yet.
                    Symbol(if (player == null) "play_arrow" else "stop", size = 18.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(if (player == null) "Dengarkan" else "Hentikan")
                }
                // Any running preview is released before control passes to the caller's
                // importAudio.
                OutlinedButton(
                    onClick = {
                        stopPreview()
                        importAudio()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = idle,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Symbol("upload", size = 18.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(if (importing) "Menyimpan…" else "Impor audio")
                }
            }
            // The limits are stated here only; nothing in this composable enforces them.
            FinePrint(
                "Impor audio maksimal 20 MB dan 10 menit. Pratinjau memakai volume media; adzan terjadwal memakai volume alarm.",
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            )
        }
    }
}
