package id.garrilor.sholat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val indonesian: Locale = Locale.forLanguageTag("id-ID")

private fun signed(value: Int): String = if (value > 0) "+$value" else "$value"

// Minus and plus buttons around a label. Each button is disabled at its end of the range, so the
// value never leaves what SettingsStore keeps.
@Composable
private fun Stepper(value: Int, range: IntRange, label: String, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        IconButton({ onChange(value - 1) }, Modifier.semantics { contentDescription = "Kurangi" }, enabled = value > range.first) {
            Symbol("remove")
        }
        Text(label, style = MaterialTheme.typography.labelLarge)
        IconButton({ onChange(value + 1) }, Modifier.semantics { contentDescription = "Tambah" }, enabled = value < range.last) {
            Symbol("add")
        }
    }
}

// Both rows only summarise; the settings themselves live on the sound and readiness subpages.
@Composable
internal fun ReminderSettings(
    voiceLabel: String,
    alarmSummary: String,
    onSoundAlarm: () -> Unit,
    readiness: Readiness,
    onReadiness: () -> Unit,
) {
    SettingsRow("volume_up", "Suara & alarm", "$voiceLabel · $alarmSummary", onSoundAlarm)
    GroupDivider()
    SettingsRow(if (readiness.ready) "check_circle" else "error", "Kesiapan alarm", readiness.summary, onReadiness)
}

// The correction shifts the Hijri date by whole days, -2 to 2, to follow the local announcement.
@Composable
internal fun HijriSettings(
    hijri: String,
    ramadan: RamadanMonth,
    onImsakiyah: () -> Unit,
    onHijriCorrection: (Int) -> Unit,
    hijriCorrection: Int,
) {
    SettingsRow(
        "calendar_month", hijri, "Koreksi tanggal bila berbeda dengan pengumuman setempat.",
        trailing = { Stepper(hijriCorrection, -2..2, "${signed(hijriCorrection)} hari", onHijriCorrection) },
    )
    GroupDivider()
    val format = DateTimeFormatter.ofPattern("d MMMM yyyy", indonesian)
    SettingsRow(
        "nightlight", "Imsakiyah Ramadan ${ramadan.year} H",
        "Perkiraan ${ramadan.start.format(format)} – ${ramadan.end.format(format)}", onImsakiyah,
    )
}

@Composable
internal fun ReadingSettings(onRecommendations: () -> Unit, onLicense: () -> Unit) {
    SettingsRow("auto_awesome", "Rekomendasi bacaan", "Pilih bacaan dari katalog untuk rangkaian sholat.", onRecommendations)
    GroupDivider()
    SettingsRow("description", "Lisensi katalog bacaan", "Sumber dan lisensi koleksi bacaan di aplikasi ini.", onLicense)
}

// Replaces only this prayer's entry, so the other prayers keep their settings.
internal fun savePrayerSetting(onSave: (Preferences) -> Unit, preferences: Preferences, prayer: Prayer, setting: PrayerSetting) =
    onSave(preferences.copy(prayers = preferences.prayers + (prayer to setting)))

/**
 * One row per prayer of the shown schedule: its switch turns the adzan on or off, and the stepper
 * below moves the time by whole minutes, -30 to 30, the range SettingsStore keeps.
 */
@Composable
internal fun PrayerTimesSettings(
    preferences: Preferences,
    schedule: List<ScheduleItem>,
    onSave: (Preferences) -> Unit,
) {
    schedule.forEachIndexed { index, item ->
        val setting = preferences.prayers[item.prayer] ?: PrayerSetting()
        if (index > 0) GroupDivider()
        SettingsRow(
            if (setting.enabled) "notifications_active" else "notifications_off",
            "${item.prayer.displayName} · ${item.time}" + item.otherDate?.let { " · $it" }.orEmpty(),
            if (setting.enabled) "Adzan aktif" else "Adzan nonaktif",
            trailing = { SoundAlarmPrayerSwitch(item.prayer, setting, preferences, onSave) },
        )
        Stepper(
            setting.offsetMinutes, -30..30, "Koreksi ${signed(setting.offsetMinutes)} menit",
            { savePrayerSetting(onSave, preferences, item.prayer, setting.copy(offsetMinutes = it)) },
            Modifier.padding(start = 56.dp, bottom = 8.dp),
        )
    }
}

/**
 * Each row says whether its phone setting is in order. The button opens the matching system page
 * either way, because a granted setting can be turned off there again.
 */
@Composable
internal fun HandsetSettings(
    readiness: Readiness,
    onExact: () -> Unit,
    onNotifications: () -> Unit,
    onVolume: () -> Unit,
    onBattery: () -> Unit,
    scheme: ColorScheme,
    onAutoStart: () -> Unit,
) {
    @Composable
    fun check(symbol: String, title: String, ok: Boolean, message: String, onClick: () -> Unit) {
        SettingsRow(
            if (ok) "check_circle" else symbol, title, message,
            trailing = { TextButton(onClick) { ReadinessCheckButtonLabel(if (ok) "Buka" else "Atur")(this) } },
        )
    }
    check("alarm", "Alarm tepat waktu", readiness.exact,
        if (readiness.exact) "Diizinkan." else "Belum diizinkan. Adzan bisa terlambat atau tidak berbunyi.", onExact)
    GroupDivider()
    check("notifications", "Notifikasi", readiness.notifications,
        if (readiness.notifications) "Aktif." else "Nonaktif. Adzan tidak dapat dihentikan dari notifikasi.", onNotifications)
    GroupDivider()
    check("volume_up", "Volume alarm", readiness.volume > 0,
        (if (readiness.volume > 0) "Volume ${readiness.volume}." else "Volume alarm 0. Adzan tidak terdengar.") +
            (if (readiness.doNotDisturbOff) "" else " Mode Jangan Ganggu aktif."), onVolume)
    GroupDivider()
    check("battery_saver", "Baterai", readiness.batteryExempt,
        if (readiness.batteryExempt) "Tidak dibatasi." else "Dibatasi. Beberapa merek menunda alarm aplikasi yang dibatasi.", onBattery)
    // The auto-start page exists only on HiOS phones, so the row shows only where it resolves.
    if (readiness.autoStart) {
        GroupDivider()
        ListItem(
            headlineContent = { Text("Mulai otomatis", style = MaterialTheme.typography.titleSmall) },
            supportingContent = { ReadinessRestartNote(scheme)() },
            leadingContent = { ReadinessInfoSymbol(scheme)() },
            trailingContent = { ReadinessAutoStartButton(onAutoStart)() },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

// registered arrives sorted and holds only future times; a schedule error explains an empty list.
@Composable
internal fun NextAlarmSettings(zone: ZoneId, readiness: Readiness, registered: List<Pair<String, Long>>) {
    readiness.scheduleError?.let { SettingsRow("error", "Jadwal belum terdaftar", it) }
    if (registered.isEmpty() && readiness.scheduleError == null) {
        SettingsRow("alarm_off", "Belum ada alarm terdaftar", "Aktifkan adzan di Suara & alarm.")
    }
    val format = DateTimeFormatter.ofPattern("EEEE, d MMM · HH:mm", indonesian).withZone(zone)
    registered.forEachIndexed { index, (label, at) ->
        if (index > 0 || readiness.scheduleError != null) GroupDivider()
        SettingsRow("alarm", label, format.format(Instant.ofEpochMilli(at)))
    }
}

@Composable
internal fun DiagnosticsSettings(scheme: ColorScheme, diagnostics: String, onClear: () -> Unit) {
    Text(diagnostics, Modifier.padding(16.dp), color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    TextButton(onClear, Modifier.padding(start = 8.dp, bottom = 8.dp)) { Text("Hapus catatan") }
}

@Composable
internal fun CancelTestLabel() {
    Text("Batalkan tes")
}

@Composable
internal fun StopLabel() {
    Symbol("stop", size = 18.dp)
    Spacer(Modifier.width(8.dp))
    Text("Hentikan adzan")
}
