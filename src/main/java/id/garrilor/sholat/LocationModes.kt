/*
 * Shows and refreshes the location used for the prayer schedule from Compose.
 * LocationModeLifecycle hooks into the host lifecycle: on each resume it reconciles travel state
 * and, unless the mode is FIXED, starts a one-shot device fix; on stop it cancels that fix. It
 * also tells the caller when location preferences change. LocationModePanel shows the place, the
 * mode choices, the status and the permission actions, and runs its own fixes through the same
 * controller cycle of beginRequest, accept and isCurrent. LocationSetup wraps the panel for
 * onboarding, and locationDescription formats the accuracy and age of the stored fix.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Has no UI of its own; it exists only for the side effects wired up in the DisposableEffect, and
 * every path reports back through onChanged.
 */
@Composable
fun LocationModeLifecycle(onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The effect is keyed only on the lifecycle owner, so rememberUpdatedState lets it call the
    // caller's latest onChanged without tearing down and rebuilding the observer and listener each
    // time the lambda changes.
    val changed by rememberUpdatedState(onChanged)
    // A new lifecycle owner disposes everything below, including any in-flight fix, and registers
    // the observer and listener again.
    DisposableEffect(lifecycle) {
        val controller = LocationModeController(ctx)
        var job: Job? = null
        var request: LocationRequest? = null
        // Cancels both the request token and the coroutine, then clears them, so a second call
        // finds both null and does nothing.
        fun cancel() {
            request?.cancel()
            job?.cancel()
            request = null
            job = null
        }
        // Order matters: the previous fix is cancelled first, travel state is reconciled and
        // reported, and only then is FIXED checked, so a fixed city still gets the reconcile and
        // notification but never starts a device fix.
        fun refresh() {
            cancel()
            controller.reconcileTravel()
            changed()
            if (controller.mode() == LocationMode.FIXED) return
            // The token is taken before launching so the coroutine can hand it to accept and
            // isCurrent, tying the result to this specific request.
            val token = controller.beginRequest().also { request = it }
            job = scope.launch {
                try {
                    controller.accept(token, DeviceLocation(ctx).locate())
                } catch (cause: CancellationException) {
                    // Cancellation from cancel() or from the scope is rethrown rather than being
                    // caught below, so it is never written as a location failure and changed() is
                    // skipped.
                    throw cause
                } catch (error: Exception) {
                    // Failures are recorded only while this token is still current, so an older,
                    // superseded request cannot overwrite the status. A fallback text is used when
                    // the exception has no message.
                    if (controller.isCurrent(token)) controller.reportFailure(
                        error.message ?: "Lokasi gagal. Jadwal sebelumnya tetap digunakan.",
                    )
                }
                // Reached after a successful accept or a handled failure, so the caller re-reads
                // the settings either way.
                changed()
            }
        }
        // Device fixes run only between resume and stop; going to the background cancels any that
        // is pending.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
            if (event == Lifecycle.Event.ON_STOP) cancel()
        }
        val preferences = SettingsStore(ctx).prefs
        // Location settings changed elsewhere (e.g. by background updates) must reach the UI.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("city", "location_zone", "located_at", "location_status", "location_mode")) changed()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        lifecycle.lifecycle.addObserver(observer)
        if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) refresh()
        // Unregisters both callbacks and cancels work, so nothing outlives the effect.
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            cancel()
        }
    }
}

/**
 * Adds a heading and, only during onboarding, an explanation around the mode panel. onDone is
 * fired solely by the finish button, while every mode or location change goes through onChanged.
 */
@Composable fun LocationSetup(onboarding: Boolean, onChanged: () -> Unit, onDone: () -> Unit) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Lokasi jadwal", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
        if (onboarding) Text(
            "Waktu sholat dihitung dari lokasi. Disarankan \"Otomatis saat dibuka\": jadwal mengikuti lokasi HP setiap Seusai dibuka. Selama aplikasi tertutup lokasi tidak diperbarui, jadi buka Seusai setelah tiba di kota lain. Sampai mode dipilih, jadwal memakai Jakarta.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        SettingsGroup { LocationModePanel(onChanged) }
        PrimaryAction("check", "Selesai", onDone)
    }
}

/**
 * version is a manual invalidation counter. It is bumped after every change the controller makes,
 * so the remembered mode is read again. busy, job and activeRequest track the panel's single fix
 * at a time.
 */
@Composable fun LocationModePanel(onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val controller = remember { LocationModeController(ctx) }
    val version = remember { mutableIntStateOf(0) }
    val licenseVisible = remember { mutableStateOf(false) }
    val chooseCity = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    val activeRequest = remember { mutableStateOf<LocationRequest?>(null) }
    val scope = rememberCoroutineScope()
    // Cancels any earlier fix before starting a new one, so at most one request per panel is live.
    fun locate() {
        activeRequest.value?.cancel(); job.value?.cancel()
        val request = controller.beginRequest().also { activeRequest.value = it }
        busy.value = true
        job.value = scope.launch {
            try {
                controller.accept(request, DeviceLocation(ctx).locate())
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                if (controller.isCurrent(request)) controller.reportFailure(
                    error.message ?: "Lokasi gagal; jadwal sebelumnya tetap digunakan.",
                )
            } finally {
                // Only the request that is still active clears busy and bumps version. An older
                // job finishing after being replaced sees a different activeRequest and leaves the
                // newer request's busy state alone.
                if (activeRequest.value === request) {
                    busy.value = false
                    version.intValue++
                    onChanged()
                }
            }
        }
    }
    // This runs for every permission result, including the background-only request. Travel state
    // is reconciled first; then a fix starts if foreground access now exists, otherwise the denial
    // is recorded and the UI refreshes.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        controller.reconcileTravel()
        if (controller.access().foreground) locate() else {
            controller.reportFailure(LocationUpdate.DENIED.message)
            version.intValue++; onChanged()
        }
    }
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        // Clears busy directly because a cancelled job may not finish before the panel is stopped
        // or disposed.
        fun stop() {
            activeRequest.value?.cancel()
            job.value?.cancel()
            busy.value = false
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stop()
            // On return, for example from the system settings screen, travel state is reconciled
            // and version bumped, so mode and access are read again.
            if (event == Lifecycle.Event.ON_RESUME) { controller.reconcileTravel(); version.intValue++ }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer); stop() }
    }
    // mode is re-read from the controller only when version changes; settings are read on every
    // recomposition.
    val mode = remember(version.intValue) { controller.mode() }; val settings = controller.settings()
    val locationName = rememberLocationName(settings.city.latitude, settings.city.longitude, settings.city.name)
    Column(Modifier.padding(vertical = 8.dp)) {
        ListItem(headlineContent = { Text(locationName, style = MaterialTheme.typography.titleSmall) },
            supportingContent = { Text("${settings.city.zone} · ${locationDescription(settings.locatedAt, settings.locationAccuracy)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) },
            leadingContent = { Symbol("location_on") },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        GroupDivider()
        // One row per enum entry, so adding a mode needs a new branch in the when below.
        Column(Modifier.selectableGroup()) { LocationMode.entries.forEach { candidate ->
            val selected = mode == candidate
            val title = if (candidate == LocationMode.ON_OPEN) "${candidate.title} · Disarankan" else candidate.title
            val description = when (candidate) {
                LocationMode.FIXED -> "Jadwal memakai kota pilihan dan tidak berubah saat bepergian."
                LocationMode.ON_OPEN -> "Lokasi diperbarui setiap aplikasi dibuka, tidak ketika aplikasi tertutup."
                LocationMode.TRAVEL -> "Juga diperbarui di latar belakang saat bepergian. Perlu izin lokasi \"selalu\"."
            }
            ChoiceRow(selected, title, description, {
                // FIXED does not switch the mode here. It opens the city dialog, and the mode
                // changes only once a city is picked.
                if (candidate == LocationMode.FIXED) chooseCity.value = true
                else {
                    // The mode is saved before asking for permission, so a denial still leaves the
                    // chosen mode in place with a failure status.
                    controller.selectMode(candidate)
                    version.intValue++; onChanged()
                    if (controller.access().foreground) locate() else permissions.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                }
            })
        } }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(controller.status(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            if (mode != LocationMode.FIXED) {
                FinePrint("Zona dihitung offline. Bila lokasi dekat batas zona atau zona belum pasti, jadwal sebelumnya tetap digunakan.")
                // Disabled while a fix runs; if permission is missing, it asks again instead of
                // locating.
                OutlinedButton(onClick = { if (controller.access().foreground) locate() else permissions.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) }, enabled = !busy.value) {
                    Symbol("my_location", size = 18.dp); Spacer(Modifier.width(8.dp)); Text(if (busy.value) "Mencari lokasi…" else "Coba lokasi lagi")
                }
            }
            if (mode == LocationMode.TRAVEL) {
                Text(controller.travelStatus(), style = MaterialTheme.typography.bodyMedium)
                FinePrint("Android dapat menunda pembaruan; force-stop atau HP mati tidak memperbarui lokasi. Jadwal lama tetap digunakan sampai lokasi dan zona baru berhasil diterapkan.")
                // Shown only when foreground access is granted but background access is not. On
                // API level 29 background permission is requested through the launcher; on every
                // other level the app details screen is opened instead.
                if (!controller.access().background && controller.access().foreground) OutlinedButton(onClick = { if (Build.VERSION.SDK_INT == 29) permissions.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) else ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))) }) { Text("Izin lokasi latar belakang") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))) }) { Text("Pengaturan aplikasi") }
                TextButton(onClick = { licenseVisible.value = true }) { Text("Lisensi data") }
            }
            FinePrint(
                "Nama lokasi © OpenStreetMap contributors · ODbL 1.0 " +
                    "· Batas zona: © OpenStreetMap contributors / timezone-boundary-builder 2026c " +
                    "· ODbL 1.0",
            )
        }
    }
    if (licenseVisible.value) {
        // Both assets are read when the dialog first composes. Because the block leaves
        // composition on dismiss, reopening the dialog reads them again.
        val notice = remember { ctx.assets.open("timezones/NOTICE.md").bufferedReader().use { it.readText() } }
        val license = remember { ctx.assets.open("timezones/ODbL-1.0.txt").bufferedReader().use { it.readText() } }
        AlertDialog(onDismissRequest = { licenseVisible.value = false }, confirmButton = { TextButton(onClick = { licenseVisible.value = false }) { Text("Tutup") } }, title = { Text("Lisensi data zona waktu") }, text = { Text("$notice\n\n$license", Modifier.verticalScroll(rememberScrollState())) })
    }
    // The current fixed city is listed first, then cities, with distinct dropping its repeat.
    // Picking a city cancels any in-flight fix before selectFixed, then closes the dialog and
    // refreshes.
    if (chooseCity.value) AlertDialog(onDismissRequest = { chooseCity.value = false }, confirmButton = {}, dismissButton = { TextButton(onClick = { chooseCity.value = false }) { Text("Batal") } }, title = { Text("Pilih kota") }, text = { Column(Modifier.verticalScroll(rememberScrollState())) { (listOf(controller.fixedCity()) + cities).distinct().forEach { city -> ListItem(headlineContent = { Text(city.name) }, modifier = Modifier.clickable { activeRequest.value?.cancel(); job.value?.cancel(); controller.selectFixed(city); chooseCity.value = false; version.intValue++; onChanged() }, supportingContent = { Text(city.zone) }, colors = ListItemDefaults.colors(containerColor = Color.Transparent)) } } })
}

/**
 * A time of zero or less means no device measurement was stored, so neither accuracy nor age is
 * shown.
 */
fun locationDescription(time: Long, accuracy: Float): String {
    if (time <= 0) return "Kota tetap atau jadwal awal; bukan pengukuran lokasi HP."
    // A negative age means the stored time is after the current clock, and it is reported as
    // unknown.
    val age = System.currentTimeMillis() - time
    return buildString {
        // Accuracy is truncated, not rounded. For example, 312.7f gives "±312 m" and, being over
        // 250, also gets the low-accuracy note.
        append("Lokasi HP · ±${accuracy.toInt()} m")
        if (accuracy > 250f) append(" · akurasi rendah")
        append(" · ")
        append(when {
            age < 0 -> "umur tidak diketahui"
            // 60 * 60_000 ms is one hour. Below that, minutes are floor-divided: 125 000 ms shows
            // "2 menit lalu" and 59 999 ms shows "0 menit lalu". Older fixes show day, short month
            // and time in Indonesian, in the device's time zone.
            age < 60 * 60_000 -> "${age / 60_000} menit lalu"
            else -> DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.forLanguageTag("id-ID"))
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(time))
        })
    }
}
