/*
 * Three settings screens built with Jetpack Compose, each a composable that holds no state of its
 * own and only lays out sections from the values and callbacks its caller passes in.
 * SettingsScreen is the main settings page, grouping reminder, location, Hijri calendar, reading,
 * account and about sections. SoundAlarmScreen hands one Preferences snapshot and one onSave
 * callback to its imsak, sahur and prayer-time groups. ReadinessScreen shows whether alarms can
 * fire, with a test alarm and on-device diagnostics. All three share ScreenColumn for scrolling,
 * padding and spacing.
 */
package id.garrilor.sholat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId

// Scrollable, padded column shared by the settings screens.
@Composable
private fun ScreenColumn(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. Padding comes after verticalScroll, so the 20/24 dp inset
    // belongs to the scrolled content and moves with it instead of staying fixed around the
    // viewport. Children are then spaced 24 dp apart.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        content = content,
    )
}

/**
 * Every value is read-only for this screen. For example, changing the Hijri correction only calls
 * onHijriCorrection with the new Int. The caller must pass the updated hijriCorrection back in
 * before the displayed value changes.
 */
@Composable
fun SettingsScreen(
    voiceLabel: String,
    alarmSummary: String,
    readiness: Readiness,
    version: String,
    hijri: String,
    hijriCorrection: Int,
    ramadan: RamadanMonth,
    onSoundAlarm: () -> Unit,
    onReadiness: () -> Unit,
    onRecommendations: () -> Unit,
    onLicense: () -> Unit,
    onLocationChanged: () -> Unit,
    onHijriCorrection: (Int) -> Unit,
    onImsakiyah: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenColumn(modifier) {
        PageTitle("Pengaturan", "Semua tersimpan di HP ini. Jadwal, adzan, dan rangkaian tetap bekerja tanpa akun atau internet.")
        SettingsGroup("Pengingat") {
            ReminderSettings(
                voiceLabel = voiceLabel,
                alarmSummary = alarmSummary,
                onSoundAlarm = onSoundAlarm,
                readiness = readiness,
                onReadiness = onReadiness,
            )
        }
        SettingsGroup("Lokasi jadwal") { LocationModePanel(onLocationChanged) }
        SettingsGroup("Kalender Hijriah") {
            // The arguments are positional, and their order is not the order of SettingsScreen's
            // own parameters: the callbacks come before the correction value. Any change to
            // HijriSettings's signature must be matched here.
            HijriSettings(hijri, ramadan, onImsakiyah, onHijriCorrection, hijriCorrection)
        }
        SettingsGroup("Bacaan") { ReadingSettings(onRecommendations, onLicense) }
        SettingsGroup("Akun") { AccountSettingsContent() }
        SettingsGroup("Tentang") { SettingsCalculationAndVersionGroup(version) }
    }
}

/**
 * The imsak, sahur and prayer-time groups all receive the same preferences object and the same
 * onSave. A change saved by one group appears in the others only after the caller recomposes with
 * the new Preferences.
 */
@Composable
fun SoundAlarmScreen(
    preferences: Preferences,
    schedule: List<ScheduleItem>,
    imsak: ImsakItem?,
    nextSahur: String?,
    importing: Boolean,
    refresh: Int,
    onImport: () -> Unit,
    onMessage: (String) -> Unit,
    onSave: (Preferences) -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenColumn(modifier) {
        VoicePicker(importing, refresh, onImport, onMessage)
        SettingsGroup("Imsak") { SoundAlarmImsakGroup(imsak, preferences, onSave) }
        SettingsGroup("Sahur") { SoundAlarmSahurGroup(nextSahur, preferences, onSave) }
        SettingsGroup("Waktu sholat") { PrayerTimesSettings(preferences, schedule, onSave) }
        FinePrint("Perhitungan offline: Subuh 20°, Isya 18°, Asar Syafi’i. Belum divalidasi sebagai jadwal resmi Kemenag. Cocokkan dengan jadwal setempat dan gunakan koreksi menit bila diperlukan.")
    }
}

/**
 * testAt and now are compared in epoch milliseconds. The countdown text changes only when the
 * caller supplies a fresh now, because nothing here re-reads the clock.
 */
@Composable
fun ReadinessScreen(
    readiness: Readiness,
    registered: List<Pair<String, Long>>,
    zone: ZoneId,
    now: Instant,
    testAt: Long,
    diagnostics: String,
    onExact: () -> Unit,
    onNotifications: () -> Unit,
    onVolume: () -> Unit,
    onBattery: () -> Unit,
    onAutoStart: () -> Unit,
    onTest: () -> Unit,
    onCancelTest: () -> Unit,
    onStop: () -> Unit,
    onClearDiagnostics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenColumn(modifier) {
        // One flag, readiness.ready, picks the banner's background, icon, title and text colours
        // together. The ready state uses the secondary container colours and the other state uses
        // the error container colours.
        Row(
            modifier = Modifier.fillMaxWidth().background(
                if (readiness.ready) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.errorContainer,
                RoundedCornerShape(16.dp),
            ).padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Symbol(
                name = if (readiness.ready) "check_circle" else "error",
                size = 32.dp,
                tint = if (readiness.ready) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onErrorContainer,
            )
            Column {
                Text(
                    if (readiness.ready) "Siap berbunyi" else "Perlu perhatian",
                    style = MaterialTheme.typography.titleMedium,
                    color = if (readiness.ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onErrorContainer,
                )
                Text(
                    "Status izin tidak memastikan suara terdengar. Jalankan tes adzan pada HP ini.",
                    color = if (readiness.ready) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        SettingsGroup("Pengaturan HP") {
            // The colour scheme is read from MaterialTheme in this composable and passed on as a
            // plain value.
            HandsetSettings(readiness, onExact, onNotifications, onVolume, onBattery, MaterialTheme.colorScheme, onAutoStart)
        }

        SettingsGroup("Alarm terdaftar berikutnya") {
            NextAlarmSettings(zone, readiness, registered)
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The test button depends only on exact-alarm and notification permission. It does not
            // check readiness.ready, so the test can be enabled while the banner still reads
            // "Perlu perhatian".
            PrimaryAction("notifications_active", "Tes adzan dalam 1 menit", onTest, enabled = readiness.exact && readiness.notifications)
            // Countdown is only shown while a scheduled test is still in the future.
            if (testAt > now.toEpochMilli()) {
                Text(
                    "Tes berbunyi dalam ${(testAt - now.toEpochMilli()) / 1_000} detik. Kunci layar sekarang.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = onCancelTest) { CancelTestLabel() }
            }
            OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { StopLabel() }
            // The restart sentence depends on readiness.autoStart. The rest of the notice is the
            // same in both cases.
            FinePrint(
                    "Ponsel harus menyala. Setelah Paksa berhenti, buka aplikasi kembali. " +
                        (if (readiness.autoStart) "Setelah restart, buka Seusai sekali agar jadwal dipulihkan, kecuali Seusai diizinkan mulai otomatis. "
                        else "Setelah restart, buka kunci perangkat agar jadwal dipulihkan. ") +
                        "Pengaturan baterai tiap merek dapat berbeda.",
            )
        }
        SettingsGroup("Catatan di perangkat") {
            // The diagnostics string is shown as given, and clearing is left entirely to
            // onClearDiagnostics.
            DiagnosticsSettings(MaterialTheme.colorScheme, diagnostics, onClearDiagnostics)
        }
    }
}
