package id.garrilor.sholat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** One document the server holds several versions of: id, title and summary of each version. */
private class ConflictChoice(
    val key: String,
    val label: String,
    val revision: String,
    val conflictIds: List<String>,
    val versions: List<Triple<String, String, String>>,
)

/**
 * The "Akun" group of Settings: the sync server's address, signing in and out through the
 * sign-in service, the sync state, "sync now", and the choice between versions when the server
 * holds conflicts. Network work runs on Dispatchers.IO.
 */
@Composable
fun AccountSettingsContent() {
    val context = LocalContext.current
    val account = remember { WorshipAccount(context) }
    val scope = rememberCoroutineScope()
    var owner by remember { mutableStateOf(account.owner()) }
    var server by rememberSaveable { mutableStateOf(account.server) }
    var name by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<WorshipSyncResult?>(null) }
    // Counts finished runs: two runs may end in equal results, yet the conflicts must be read anew.
    var runs by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var chosen by remember(result, runs) { mutableStateOf<Pair<String, String>?>(null) }

    suspend fun attempt(block: () -> WorshipSyncResult?): WorshipSyncResult? {
        busy = true
        message = null
        return try {
            // The run ends on the main thread whatever dispatcher the caller's scope has, so the
            // state below is written and recomposed there (a test host's scope is unconfined).
            withContext(Dispatchers.Main.immediate) { withContext(Dispatchers.IO) { block() } }?.also { result = it; runs++ }
        } catch (e: IOException) {
            message = "Server belum dapat dihubungi. Periksa alamat dan koneksi."
            null
        } catch (e: RuntimeException) {
            message = e.message ?: "Tindakan belum berhasil. Coba lagi."
            null
        } finally {
            owner = account.owner()
            busy = false
        }
    }

    // Signing in, or opening this group while signed in, starts a sync (the first one pulls the
    // server's snapshot). After that a run starts by itself only when WorshipSync scheduled a
    // retry, at the time it chose.
    LaunchedEffect(owner, result) {
        val last = result
        if (owner == null || busy || last != null && last.state != "RETRY") return@LaunchedEffect
        if (last != null) delay((last.nextAttemptAt - System.currentTimeMillis()).coerceAtLeast(1_000))
        attempt { account.sync(manual = false) }
    }

    if (owner == null) {
        SettingsRow("cloud_off", "Belum masuk", "Jadwal, adzan, dan rangkaian tetap di HP ini. Masuk untuk menyinkronkan rangkaian bacaan dan tampilan bacaan.")
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Alamat server sinkronisasi") },
                placeholder = { Text("https://…") }, singleLine = true, isError = server.isNotBlank() && !account.validServer(server))
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nama akun") }, singleLine = true)
            PrimaryAction("login", if (busy) "Menghubungkan…" else "Masuk",
                { scope.launch { attempt { account.signIn(server, name); null } } },
                enabled = !busy && account.validServer(server) && name.isNotBlank())
        }
    } else {
        SettingsRow("account_circle", "Masuk sebagai ${account.name}", account.server)
        GroupDivider()
        SettingsRow("sync", "Sinkronisasi", if (busy) "Menyinkronkan…" else syncText(result))
        val choices = remember(result, runs) {
            if (result?.state == "CONFLICTS") runCatching { conflicts(context, WorshipService(context, owner!!)) }.getOrDefault(emptyList()) else emptyList()
        }
        choices.forEach { choice ->
            Text(choice.label, Modifier.padding(start = 16.dp, top = 8.dp), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall)
            choice.versions.forEach { (id, title, summary) ->
                ChoiceRow(chosen == choice.key to id, title, summary, { chosen = choice.key to id }, enabled = !busy)
            }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (choices.isNotEmpty()) {
                PrimaryAction("check", "Pakai versi terpilih", {
                    val (key, version) = chosen!!
                    val choice = choices.first { it.key == key }
                    scope.launch {
                        attempt {
                            WorshipService(context, owner!!).chooseConflictVersion(key, choice.revision, choice.conflictIds, version)
                            account.sync(manual = true)
                        }
                    }
                }, enabled = !busy && chosen != null)
            }
            PrimaryAction("sync", "Sinkronkan sekarang", { scope.launch { attempt { account.sync(manual = true) } } }, enabled = !busy)
        }
        GroupDivider()
        SettingsRow("logout", "Keluar", "Data akun tetap di server. HP kembali memakai data tanpa akun.",
            onClick = { if (!busy) scope.launch { attempt { account.signOut(); null }; result = null } })
    }
    message?.let { FinePrint(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
}

private fun syncText(result: WorshipSyncResult?): String = when (result?.state) {
    null -> "Belum disinkronkan."
    "CURRENT" -> "Tersinkron dengan server."
    "PENDING" -> "Ada perubahan yang belum terkirim."
    "CONFLICTS" -> "Ada versi berbeda di server. Pilih versi yang dipakai."
    "NEEDS_ATTENTION" -> "Perlu perhatian (${result.code}). Periksa rangkaian lalu sinkronkan lagi."
    "RETRY" -> (if (result.code == "RATE_LIMITED") "Server sedang sibuk." else "Server belum dapat dihubungi.") +
        " Dicoba lagi pukul ${DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(result.nextAttemptAt))}."
    "SIGN_IN_REQUIRED" -> "Sesi berakhir. Keluar lalu masuk kembali."
    "ACCOUNT_DELETED" -> "Akun ini sudah dihapus."
    "ACCOUNT_DELETING" -> "Akun ini sedang dihapus."
    "ASSOCIATION_REQUIRED" -> "Data akun belum terhubung. Sinkronkan lagi, atau keluar lalu masuk kembali."
    else -> result.state
}

// Documents with conflicts in the stored server snapshot; the head is offered with the other
// versions, and the version this device uploaded is named as such.
private fun conflicts(context: Context, service: WorshipService): List<ConflictChoice> {
    val root = JSONObject(service.remoteSnapshot() ?: return emptyList())
    val titles = ReadingCatalog.load(context).associate { it.entry.contentId to it.entry.title }
    val documents = service.slots().map { service.label(it) to root.getJSONObject("collections").getJSONObject(it.documentKey) } +
        ("Tampilan bacaan" to root.getJSONObject("preferences"))
    return documents.mapNotNull { (label, document) ->
        val conflicts = document.getJSONArray("conflicts").let { array -> (0 until array.length()).map(array::getJSONObject) }
        if (conflicts.isEmpty()) return@mapNotNull null
        val key = document.getString("key")
        val mine = service.uploadProblem(key)?.let { JSONObject(it).optString("candidateId") }
        ConflictChoice(key, label, document.getString("revision"), conflicts.map { it.getString("id") },
            listOf(Triple(document.getString("headVersionId"), "Versi di server", summary(document.getJSONObject("value"), titles))) +
                conflicts.map {
                    Triple(it.getString("id"), if (it.getString("id") == mine) "Versi dari HP ini" else "Versi lain", summary(it.getJSONObject("value"), titles))
                })
    }
}

private fun summary(value: JSONObject, titles: Map<String, String>): String = value.optJSONArray("entries")?.let { entries ->
    (0 until entries.length()).map(entries::getJSONObject)
        .joinToString(", ") { "${titles[it.getString("contentId")] ?: "Bacaan belum tersedia"} ×${it.getInt("repeatCount")}" }
        .ifEmpty { "Tanpa bacaan" }
} ?: (listOfNotNull("Arab".takeIf { value.getBoolean("showArabic") }, "Latin".takeIf { value.getBoolean("showLatin") },
    "Arti".takeIf { value.getBoolean("showTranslation") }).joinToString(", ") + " · huruf ${value.getDouble("fontScale")}×")
