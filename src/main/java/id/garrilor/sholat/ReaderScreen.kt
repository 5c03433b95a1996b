/*
 * Renders the step-by-step reader for the session held in ReaderState: either a completion screen,
 * or the current item with a header, display controls, a content card, a progress view chosen by
 * the item's kind, and action buttons. Every user action is routed through attempt, which runs the
 * ReaderState call and turns any thrown Exception into a message for onNotice. A running timer's
 * deadline drives a LaunchedEffect that refreshes a local clock at each second boundary and runs
 * SettleAction once the deadline passes. Screen-wake state is written onto the host View by a
 * DisposableEffect keyed on whether waking is wanted and the session is unfinished. Pill and
 * scaled are small helpers for toggle chips and font scaling.
 */
package id.garrilor.sholat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Composes nothing when there is no session, and otherwise reads every value from the snapshot s
 * taken at the start of this composition, so click handlers compare against the index and target
 * that were on screen when they were built.
 */
@Composable
fun ReaderScreen(reader: ReaderState, onHome: () -> Unit, onNotice: (String) -> Unit, modifier: Modifier = Modifier) {
    val s = reader.session ?: return
    val c = MaterialTheme.colorScheme
    // Only opens the reset confirmation dialog at the end of the function; it is kept with
    // remember, so it lasts across recompositions but not across leaving this screen.
    var confirmReset by remember { mutableStateOf(false) }
    val view = LocalView.current
    // Jaga layar tetap menyala selama sesi berlangsung.
    DisposableEffect(reader.keepScreenOn && !s.complete) {
        // The effect's key and the assigned value are the same expression, so each change in
        // either flag re-runs the effect and writes the new value; for example, finishing the
        // session turns the key to false and switches keepScreenOn off.
        view.keepScreenOn = reader.keepScreenOn && !s.complete
        KeepScreenOnDisposable(view)
    }
    val title = reader.title

    // The completion branch returns early, so nothing below it is composed here, including the
    // reset dialog.
    if (s.complete) {
        Column(
            modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Symbol("check_circle", size = 72.dp, tint = c.primary)
            Text("Rangkaian selesai.", color = c.primary, style = MaterialTheme.typography.headlineSmall)
            Text(reader.title, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 12.dp))
            // The value returned by RestartAction(reader) is used as the action and runs inside
            // the same exception guard as every other button.
            PrimaryAction("restart_alt", "Mulai ulang dengan susunan terbaru", { attempt(onNotice, RestartAction(reader)) })
            TextButton(onClick = onHome, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text("Kembali ke jadwal", color = c.secondary, style = MaterialTheme.typography.labelLarge)
            }
        }
        return
    }

    // Assumes s.index is a valid position in both items and counts, which are read in parallel; an
    // index out of range would throw during composition.
    val item = s.items[s.index]; val count = s.counts[s.index]; val target = item.repetitions
    val isReading = item.kind == ItemKind.READING; val isCheck = item.kind == ItemKind.CHECK; val isDuration = item.kind == ItemKind.DURATION
    // A step counts as done once the count reaches or passes its repetitions, so a target of 0 is
    // done straight away.
    val isDone = count >= target
    // A timer stored for a different step is ignored, so this step behaves as if it had no timer.
    val timer = s.timer?.takeIf { it.index == s.index }
    val preference = s.display
    val haptic = LocalHapticFeedback.current
    // Seeded once from reader.now() and afterwards changed only by the countdown loop below.
    var now by remember { mutableLongStateOf(reader.now()) }
    // Keyed on the deadline: with no timer or a paused one the key is null and the effect returns
    // at once, and a new deadline cancels the previous loop before starting another.
    LaunchedEffect(timer?.endsAt) {
        val endsAt = timer?.endsAt ?: return@LaunchedEffect
        // Each wait lasts until the next whole-second boundary of the remaining time, between 1
        // and 1000 ms; with 2500 ms left the wait is 2499 % 1000 + 1 = 500 ms, leaving 2000 ms,
        // after which each wait is a full 1000 ms.
        while (true) {
            now = reader.now()
            if (now >= endsAt) break
            // Tunggu sampai pergantian detik berikutnya dari sisa waktu.
            delay((endsAt - now - 1) % 1_000L + 1)
        }
        // Reached only when the loop breaks at the deadline; if the effect is cancelled first, the
        // coroutine stops inside delay and SettleAction does not run.
        attempt(onNotice, SettleAction(reader))
    }
    // A running timer counts down from its deadline and never goes below zero, a paused timer
    // shows its stored remainder, and with no timer the full duration is shown, reading
    // repetitions as minutes: a target of 5 gives 300000 ms.
    val remainingMilliseconds = when {
        timer?.endsAt != null -> (timer.endsAt - now).coerceAtLeast(0L)
        timer != null -> timer.remainingMs
        else -> target * 60_000L
    }
    // Rounds up to whole seconds, so 1 ms left still shows 1 second and 59001 ms shows 60; only
    // exactly 0 ms shows 0.
    val seconds = (remainingMilliseconds + 999) / 1_000

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: nama sesi, tanggal, dan posisi langkah.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Symbol("schedule", size = 18.dp, tint = c.secondary)
                // Formats the session date with an Indonesian locale, so month names appear in
                // Indonesian.
                Text("$title • ${reader.date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("id-ID")))}", color = c.secondary, style = MaterialTheme.typography.labelMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(6.dp).background(c.primaryContainer, androidx.compose.foundation.shape.CircleShape))
                Text("Hitungan tersimpan di HP", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // The step position is shown 1-based; index 0 of 7 items reads as step 1 of 7.
                Text("Langkah ${s.index + 1} dari ${s.items.size}", color = c.tertiary, style = MaterialTheme.typography.labelMedium)
            }
        }

        // Kontrol: layar terjaga, ukuran huruf, reset sesi, dan bagian bacaan yang ditampilkan.
        Column(Modifier.fillMaxWidth().background(c.surfaceContainerLow, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill(reader.keepScreenOn, if (reader.keepScreenOn) "Layar Terjaga" else "Layar Normal", if (reader.keepScreenOn) "visibility" else "visibility_off", Role.Switch) {
                    attempt(onNotice) { reader.toggleKeepScreenOn() }
                }
                if (isReading) {
                    Row(Modifier.background(c.surfaceContainerHigh, androidx.compose.foundation.shape.CircleShape), verticalAlignment = Alignment.CenterVertically) {
                        // The buttons are disabled at a font scale of 0.75 and of 2; how far each
                        // press moves the scale is decided by reader.resize.
                        TextButton(onClick = { attempt(onNotice) { reader.resize(-1) } }, modifier = Modifier.size(48.dp), enabled = preference.fontScale > 0.75f, contentPadding = PaddingValues(0.dp)) {
                            Text("A-", color = c.onSurface, style = MaterialTheme.typography.labelLarge)
                        }
                        TextButton(onClick = { attempt(onNotice) { reader.resize(1) } }, modifier = Modifier.size(48.dp), enabled = preference.fontScale < 2f, contentPadding = PaddingValues(0.dp)) {
                            IncreaseFontLabel(c)(this)
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Only asks for confirmation; the restart itself runs from the dialog's confirm
                // button.
                IconButton(onClick = { confirmReset = true }, modifier = Modifier.semantics { contentDescription = "Reset sesi" }) {
                    Symbol("restart_alt", tint = c.onSurfaceVariant)
                }
            }
            if (isReading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Tampilan:", color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    // Each chip passes exactly one named flag to reader.toggle, so a press affects
                    // only that section of the reading.
                    Pill(preference.arabic, "Arab") { attempt(onNotice) { reader.toggle(arabic = true) } }
                    Pill(preference.latin, "Latin") { attempt(onNotice) { reader.toggle(latin = true) } }
                    Pill(preference.translation, "Arti") { attempt(onNotice) { reader.toggle(translation = true) } }
                }
            }
        }

        // Kartu isi utama: judul, badge, bacaan, asal.
        Surface(shape = RoundedCornerShape(16.dp), color = c.surfaceContainerLowest, shadowElevation = 1.dp) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(8.dp).background(c.tertiary, androidx.compose.foundation.shape.CircleShape))
                    Text(item.title, color = c.onSurface, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // CHECK items get no badge, DURATION repetitions are read as minutes, and
                    // every other kind as a number of repetitions.
                    if (!isCheck) Text(if (isDuration) "$target Menit" else "$target Kali", color = c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.background(c.surfaceContainer, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
                }
                if (isReading) {
                    if (preference.arabic) {
                        // A blank Arabic text shows a dash instead; the line height is twice the
                        // font size and both follow fontScale, so a scale of 1.5 gives 51 sp text
                        // on 102 sp lines.
                        Text(item.arabic.ifBlank { "—" }, color = c.primary,
                            style = TextStyle(fontFamily = ArabicReadingFont, fontSize = 34.sp * preference.fontScale, textAlign = TextAlign.Right, textDirection = TextDirection.Rtl, lineHeight = 34.sp * preference.fontScale * 2),
                            modifier = Modifier.fillMaxWidth())
                    }
                    if (preference.latin) Text(item.latin, color = c.secondary, style = MaterialTheme.typography.titleMedium.scaled(preference.fontScale).copy(fontStyle = FontStyle.Italic))
                    if (preference.translation) Text(item.translation, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge.scaled(preference.fontScale))
                    HorizontalDivider(color = c.outlineVariant.copy(alpha = .5f))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Symbol("menu_book", size = 16.dp, tint = LocalSereneFixedColors.current.tertiaryFixedDim)
                        Text(item.reference, color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Progres: timer, tanda sudah dikerjakan, atau hitungan.
        if (isDuration && !isDone) {
            // The countdown is shown only while a DURATION step is unfinished; once it is done,
            // the step falls through to the done/not-done row below.
            Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hours appear only from 3600 seconds up: 3725 s shows "1:02:05" and 125 s shows
                // "02:05"; Locale.ROOT keeps ASCII digits, and tabular figures keep the width
                // steady while the digits change.
                val display = if (seconds >= 3_600) String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, seconds % 3_600 / 60, seconds % 60) else String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
                Text(display, color = c.primary, style = if (seconds >= 3_600) MaterialTheme.typography.displaySmall.copy(fontFeatureSettings = "tnum") else MaterialTheme.typography.displayMedium.copy(fontFeatureSettings = "tnum"))
                Text(
                    when { timer?.endsAt != null -> "Timer berjalan"; timer != null -> "Timer dijeda"; else -> "Belum dimulai" },
                    color = c.onSecondaryContainer, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.background(c.secondaryContainer, androidx.compose.foundation.shape.CircleShape).padding(horizontal = 10.dp, vertical = 2.dp),
                )
            }
        } else if (isCheck || isDuration) {
            // Covers CHECK steps and finished DURATION steps; the polite live region lets screen
            // readers announce the change when a step becomes done.
            Row(Modifier.fillMaxWidth().padding(vertical = 24.dp).semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
                Symbol(if (isDone) "check_circle" else "radio_button_unchecked", size = 32.dp, tint = if (isDone) c.primary else c.outline)
                Text(if (isDone) "Sudah dikerjakan" else "Belum dikerjakan", color = c.primary, style = MaterialTheme.typography.titleMedium)
            }
        } else {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(224.dp)) {
                    // Stroke is 6% and radius 42% of the smaller side, so the outer edge sits at
                    // 45% and the ring fits inside the canvas; at 224 dp that is about 13.4 dp of
                    // stroke on a 94 dp radius.
                    val stroke = size.minDimension * 0.06f; val radius = size.minDimension * 0.42f
                    drawCircle(c.surfaceContainerHigh, radius, style = Stroke(stroke))
                    // The arc starts at twelve o'clock (-90°) and sweeps in proportion to
                    // progress: 3 of 33 gives about 32.7°, and a full count gives 360°.
                    drawArc(c.secondary, -90f, count * 360f / target, useCenter = false, topLeft = Offset(center.x - radius, center.y - radius),
                        size = Size(radius * 2, radius * 2), style = Stroke(stroke, cap = StrokeCap.Round))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        // Counts above 99,999 switch to the smaller display style so the wider
                        // number fits inside the ring.
                        Text("$count", color = c.primary, style = (if (count > 99_999) MaterialTheme.typography.displaySmall else MaterialTheme.typography.displayMedium).copy(fontFeatureSettings = "tnum"))
                        Text(" / $target", color = c.onSurfaceVariant, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Normal), modifier = Modifier.padding(bottom = 4.dp))
                    }
                    Text(if (count >= target) "Selesai Alhamdulillah" else "${target - count} tersisa", color = c.onSecondaryContainer, style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.background(c.secondaryContainer, androidx.compose.foundation.shape.CircleShape).padding(horizontal = 10.dp, vertical = 2.dp))
                }
            }
        }

        if (isDuration && !isDone) {
            // A running timer is paused; otherwise a timer is started, both when none exists and
            // when one is paused, and the label tells those two cases apart.
            Button(onClick = { attempt(onNotice) { if (timer?.endsAt != null) reader.pauseTimer() else reader.startTimer() } }, modifier = Modifier.fillMaxWidth().height(64.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.primaryContainer, contentColor = Color.White)) {
                Symbol(if (timer?.endsAt != null) "pause" else "play_arrow", size = 24.dp)
                Spacer(Modifier.width(8.dp)); Text(if (timer?.endsAt != null) "Jeda" else if (timer != null) "Lanjutkan Timer" else "Mulai Timer", style = MaterialTheme.typography.titleMedium)
            }
        }
        if (!isCheck && !isDuration) {
            // Reads the count again from reader.session after increment instead of using the stale
            // count, so a long-press vibration marks reaching the target exactly (32 to 33 of 33)
            // and every other tap gets a light one; if increment throws, no vibration happens. The
            // button is disabled once the target is reached.
            Button(onClick = { attempt(onNotice) { reader.increment(); if (reader.session?.counts?.get(s.index) == target) haptic.performHapticFeedback(HapticFeedbackType.LongPress) else haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } },
                modifier = Modifier.fillMaxWidth().height(64.dp), enabled = count < target,
                colors = ButtonDefaults.buttonColors(containerColor = c.primaryContainer, contentColor = Color.White)) {
                Text("Tandai", style = MaterialTheme.typography.titleMedium)
            }
        }
        // Skip runs FinishAction under the same guard and is disabled once the count reaches the
        // target.
        FilledTonalButton(onClick = { attempt(onNotice, FinishAction(reader)) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = count < target,
            colors = ButtonDefaults.filledTonalButtonColors(containerColor = c.surfaceContainer, contentColor = c.onSurfaceVariant)) {
            Text("Lewati")
        }

        // Navigasi antarlangkah.
        BoxWithConstraints(Modifier.padding(top = 8.dp)) { ReaderBoxContent(s, c, onNotice, reader)(this) }

        // Pemberitahuan bahwa progres tersimpan.
        Row(Modifier.fillMaxWidth().background(c.surfaceContainerLow, RoundedCornerShape(12.dp)).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Symbol("restore", size = 20.dp, tint = c.secondary)
            // CHECK steps omit the count from the message, and DURATION steps get a message about
            // the timer instead.
            Text(if (isDuration) "HP boleh dikunci; timer tetap berjalan dan notifikasi berbunyi saat waktunya habis." else "Tutup aplikasi kapan saja; progres ${if (isCheck) "" else "$count/$target "}tersimpan untuk tanggal sesi ini.",
                color = c.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Confirming closes the dialog first and then runs the restart, so the dialog closes even when
    // the restart throws and its message goes to onNotice.
    if (confirmReset) {
        AlertDialog(onDismissRequest = { confirmReset = false }, confirmButton = {
            TextButton(onClick = { confirmReset = false; attempt(onNotice, RestartAction(reader)) }) { Text("Ya, ulangi", color = c.error) }
        }, dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Batal") } }, title = { Text("Reset sesi") }, text = { Text("Ulangi sesi ini dari awal?") })
    }
}

/**
 * Catches any Exception, but not Error; only the message reaches onNotice, with a fixed Indonesian
 * fallback when the exception has none.
 */
private fun attempt(onNotice: (String) -> Unit, action: () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
        onNotice(e.message ?: "Tindakan belum berhasil. Coba lagi.")
    }
}

/** The same guard as an extension, for the reader's and editor's pieces in other files. */
@JvmName("attemptWith")
internal fun ((String) -> Unit).attempt(action: () -> Unit) = attempt(this, action)

/**
 * The toggleable box is at least 48 dp tall while the drawn chip is at least 36 dp, so the touch
 * target is larger than the visible pill. onValueChange ignores the new value and calls onClick,
 * so the caller owns the state through selected. Role defaults to Checkbox.
 */
@Composable
private fun Pill(selected: Boolean, label: String, icon: String? = null, role: Role = Role.Checkbox, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    Box(Modifier.heightIn(min = 48.dp).toggleable(value = selected, role = role, onValueChange = { onClick() }), contentAlignment = Alignment.Center) {
        Row(Modifier.background(if (selected) c.secondary else c.surfaceContainerHigh, androidx.compose.foundation.shape.CircleShape).heightIn(min = 36.dp)
            .padding(horizontal = 12.dp, vertical = 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (icon != null) Symbol(icon, size = 16.dp, tint = if (selected) c.onSecondary else c.onSurfaceVariant)
            Text(label, color = if (selected) c.onSecondary else c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Scales font size and line height together so the spacing keeps its proportion: 16 sp on 24 sp
 * lines at 1.25 becomes 20 sp on 30 sp lines.
 */
private fun TextStyle.scaled(scale: Float) = copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)
