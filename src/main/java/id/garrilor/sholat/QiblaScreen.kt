/*
 * Shows the Qibla screen: it gets a fresh device location, turns it into a true-north bearing, and
 * draws a compass dial that turns with the phone's heading. QiblaPanel owns the location lookup.
 * Each lookup goes through LocationModeController.beginRequest and accept, and the result decides
 * whether a fix is shown, a failure is reported, or the stored last location is offered. QiblaHero
 * combines that fix with live compass readings from rememberCompass and passes the bearing and
 * heading to CompassDial, which draws through drawQiblaHeading. Both the lookup and the compass
 * follow the lifecycle: they stop on STOP or PAUSE and start again on RESUME.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Location screen with an optional Qibla compass. The compass parameter defaults to
 * RotationVectorCompass, so another source can be passed in.
 */
@Composable
fun QiblaPanel(
    onScheduleChanged: () -> Unit,
    modifier: Modifier = Modifier,
    compass: Compass = RotationVectorCompass
) {
    val context = LocalContext.current
    val location = remember { LocationModeController(context) }
    val scope = rememberCoroutineScope()
    // Wrapped so that coroutines and callbacks started in an earlier composition still call the
    // latest onScheduleChanged, not the one captured when they began.
    val onChange by rememberUpdatedState(onScheduleChanged)
    var fix by remember { mutableStateOf<Location?>(null) }
    var usingLast by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("Lokasi terbaru diperlukan untuk menentukan Kiblat.") }
    // Kept as state holders, not only as delegated vars, so that QiblaPanelOnDispose gets the
    // holder and reads whatever request is current when disposal happens.
    val requestState = remember { mutableStateOf<LocationRequest?>(null) }; var activeRequest by requestState
    // Same as activeRequest: the holder is passed to the disposer so the job that is active at
    // that moment can be reached.
    val jobState = remember { mutableStateOf<Job?>(null) }; var activeJob by jobState
    var confirmFixed by remember { mutableStateOf(false) }
    // Starts a new lookup and replaces any running one. The previous request and job are cancelled
    // first, so only the newest request can still write fix, failed and message.
    fun locate() {
        activeRequest?.cancel()
        activeJob?.cancel()
        val request = location.beginRequest()
        activeRequest = request
        fix = null; usingLast = false; failed = false; loading = true
        message = "Mencari lokasi terbaru…"
        activeJob = scope.launch {
            try {
                val found = DeviceLocation(context).locate()
                // The controller rates the found location against the request it was started for.
                // The three matched outcomes show a Qibla fix; any other outcome counts as a
                // failure even though a location was found.
                val update = location.accept(request, found)
                when (update) {
                    LocationUpdate.APPLIED, LocationUpdate.QIBLA_ONLY,
                    LocationUpdate.ZONE_UNCERTAIN -> fix = found
                    else -> failed = true
                }
                message = update.message
                // Called whatever the outcome, so the schedule side refreshes after every
                // completed lookup.
                onChange()
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                // Cancellation is not reported as a location failure.
                throw cancelled
            } catch (exception: Exception) {
                failed = true
                message = exception.message ?: "Lokasi belum didapat."
            } finally {
                // Only the newest request clears the spinner. If a newer locate() replaced this
                // one, its finally block leaves loading alone, so the newer lookup still shows as
                // busy.
                if (activeRequest == request) loading = false
            }
        }
    }
    // The granted map is ignored. Access is read again from the controller, so a partial grant
    // works as long as foreground access results.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        if (location.access().foreground) {
            locate()
        } else {
            failed = true
            message = "Izin lokasi ditolak. Anda dapat memakai lokasi terakhir secara eksplisit atau membuka pengaturan izin."
        }
    }
    val lifecycle = LocalLifecycleOwner.current
    DisposableEffect(lifecycle) {
        // On STOP the lookup is abandoned and the fix is dropped, along with any open confirm
        // dialog. A fix is therefore never shown or applied after the screen comes back; RESUME
        // fetches a new one.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                activeRequest?.cancel(); activeJob?.cancel(); loading = false
                fix = null; confirmFixed = false
            }
            if (event == Lifecycle.Event.ON_RESUME) locate()
        }
        lifecycle.lifecycle.addObserver(observer)
        if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            locate()
        }
        // Registers cleanup of the observer and of the active request and job when the lifecycle
        // owner changes or the panel leaves composition.
        QiblaPanelOnDispose(lifecycle, observer, requestState, jobState)
    }
    // Null when there is no fix, or when QiblaDirection cannot give a bearing for that position
    // and accuracy; that second case selects the first placeholder text below.
    val result = fix?.let { QiblaDirection.bearing(it.latitude, it.longitude, it.accuracy) }
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)) {
        PageTitle("Arah Kiblat", "Menuju Ka'bah dari lokasi HP, dihitung terhadap utara sejati.")
        if (fix != null && result != null) QiblaHero(fix!!, result, compass)
        else QiblaHeroPlaceholder(when {
            fix != null -> "Arah belum dapat ditentukan pada posisi atau akurasi ini. Cari lokasi yang lebih akurat."
            loading -> "Mencari lokasi terbaru…"
            else -> "Arah Kiblat muncul setelah lokasi HP didapat."
        })
        SettingsGroup("Lokasi pengukuran") {
            fix?.let {
                SettingsRow(if (usingLast) "history" else "my_location", rememberLocationName(it.latitude, it.longitude, "Lokasi perangkat"),
                    (if (usingLast) "Lokasi terakhir, bukan lokasi terbaru · " else "") + locationDescription(it.time, it.accuracy))
                GroupDivider()
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(message, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val last = location.lastLocation()
                // The fallback is offered only after a failure and only while no fix is shown.
                // Choosing it sets fix directly and skips accept and onChange, so the schedule
                // stays as it is, as the message says.
                if (failed && last != null && fix == null) {
                    Text("Lokasi terakhir tersedia: ${locationDescription(last.time, last.accuracy)}. Anda mungkin sudah berpindah.",
                        style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = {
                        fix = last; usingLast = true
                        message = "Menggunakan lokasi terakhir atas pilihan Anda; jadwal tidak berubah."
                    }) { Text("Gunakan lokasi terakhir") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while a lookup runs. Without foreground access, both coarse and
                    // fine permissions are requested, and the launcher callback then calls
                    // locate() or reports the denial.
                    Button(enabled = !loading, onClick = {
                        if (location.access().foreground) {
                            locate()
                        } else {
                            launcher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION))
                        }
                    }) {
                        if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Symbol("my_location", Modifier, 16.dp, LocalContentColor.current)
                        Spacer(Modifier.width(8.dp)); Text("Cari lokasi terbaru")
                    }
                    TextButton(onClick = {
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
                    }) { Text("Buka pengaturan") }
                }
                val current = fix
                // Offering a fixed-mode schedule update needs three things: a fresh fix (not the
                // chosen last location), FIXED mode, and a city that resolves offline. Without a
                // city, only an explanation is shown.
                if (current != null && !usingLast && location.mode() == LocationMode.FIXED) {
                    val resolved = location.resolvedCity(current)
                    if (resolved == null) Text(
                        "Zona lokasi belum dapat dipastikan secara offline. Kota tetap tidak berubah; pilih kota pada pengaturan jadwal.",
                        style = MaterialTheme.typography.bodyMedium)
                    else {
                        OutlinedButton(onClick = { confirmFixed = true }) { Text("Gunakan lokasi ini untuk jadwal") }
                    }
                }
                FinePrint("Nama lokasi © OpenStreetMap contributors · ODbL 1.0")
            }
        }
        SettingsGroup(null) { Text("Kompas mengoreksi deklinasi geomagnetik ke utara sejati. Akurasi rendah membuat arah tidak dianggap menghadap kiblat. Arah tidak memengaruhi garis, mode lagu, atau alarm.", modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // The dialog text reads the fix again. If it has become null, the "expired" text appears
    // instead of a city and zone.
    if (confirmFixed) AlertDialog(onDismissRequest = { confirmFixed = false },
        title = { Text("Terapkan lokasi ini?") },
        text = { Text("${fix?.let { location.resolvedCity(it)?.let { d -> (LocationNames(context).cached(d.latitude, d.longitude) ?: d.name) + " · " + d.zone } } ?: "Lokasi sudah kedaluwarsa. Cari kembali."}. Mode tetap dipertahankan; alarm akan diperbarui.") },
        confirmButton = { TextButton(onClick = {
            val request = activeRequest
            val current = fix
            message = if (request != null && current != null) location.accept(request, current, true).message
                else "Cari lokasi terbaru kembali."
            confirmFixed = false
            onChange()
        }) { Text("Terapkan") } },
        dismissButton = { TextButton(onClick = { confirmFixed = false }) { Text("Batal") } })
}

/**
 * Shared rounded, shadowed container for the hero and its placeholder, so both have the same size
 * and style.
 */
@Composable private fun QiblaCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(16.dp), spotColor = MaterialTheme.colorScheme.primary)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

@Composable private fun QiblaHeroPlaceholder(text: String) {
    QiblaCard {
        Symbol("explore", Modifier, 64.dp, Color.White.copy(alpha = 0.4f))
        Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center)
    }
}

/**
 * Hero card: status chip, compass dial, numeric bearing and instructions, all derived from the
 * bearing and one live compass reading.
 */
@Composable private fun QiblaHero(location: Location, bearing: Double, compass: Compass) {
    val compassReading = rememberCompass(location, compass)
    val fixed = LocalSereneFixedColors.current
    // Null when no usable arrow angle can be given; the texts below treat that as low or missing
    // compass accuracy.
    val arrow = QiblaDirection.arrowRotation(bearing, compassReading.heading, compassReading.accuracy)
    // Facing means the arrow lies within 3 degrees of straight up on either side. For example,
    // 358.5 or 2.0 counts, 4.0 does not.
    val facing = arrow != null && (arrow < 3.0 || arrow > 357.0)
    QiblaCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier
                    .background(Color.White.copy(alpha = 0.15f), CircleShape)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(8.dp).background(
                    if (facing) fixed.primaryFixed else fixed.tertiaryFixedDim,
                    CircleShape,
                ))
                Text(if (facing) "MENGHADAP KIBLAT" else "ARAH KIBLAT",
                    style = MaterialTheme.typography.labelMedium, color = fixed.primaryFixed)
            }
            Spacer(Modifier.weight(1f))
            // Checked in order: no sensor, then no arrow (low accuracy), then high accuracy. Any
            // other reading with an arrow is reported as medium.
            Text(when {
                !compassReading.available -> "Tanpa sensor kompas"
                arrow == null -> "Akurasi kompas rendah"
                compassReading.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "Akurasi kompas tinggi"
                else -> "Akurasi kompas sedang"
            }, style = MaterialTheme.typography.labelMedium, color = fixed.primaryFixedDim)
        }
        // The heading reaches the dial only when an arrow exists. With low accuracy the dial stays
        // north-up instead of turning with an unreliable heading.
        CompassDial(bearing, if (arrow == null) null else compassReading.heading, facing,
            Modifier.size(240.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Indonesian locale formatting uses a decimal comma, so a bearing of 295.24 shows as
            // "295,2°".
            Text(String.format(Locale.forLanguageTag("id-ID"), "%.1f°", bearing),
                style = MaterialTheme.typography.displayMedium.copy(fontFeatureSettings = "tnum"),
                color = Color.White)
            Text("dari utara sejati", style = MaterialTheme.typography.bodySmall,
                color = fixed.primaryFixedDim)
        }
        Text(when {
            !compassReading.available ->
                "Sensor kompas tidak tersedia. Gunakan sudut di atas sebagai acuan; HP tidak menunjukkan orientasi langsung."
            arrow == null ->
                "Akurasi kompas rendah atau belum tersedia. Jauhkan dari logam atau magnet dan gerakkan HP untuk kalibrasi; gunakan sudut di atas sebagai acuan."
            else -> "Putar badan sampai jarum emas lurus ke atas. Arah memakai koreksi utara sejati."
        }, style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center)
    }
}

@Composable private fun CompassDial(
    degrees: Double, heading: Double?, facing: Boolean, modifier: Modifier,
) {
    val fixed = LocalSereneFixedColors.current
    val measurer = rememberTextMeasurer()
    val label = MaterialTheme.typography.labelLarge.copy(color = Color.White)
    val symbolStyle = TextStyle(color = MaterialTheme.colorScheme.primary,
        fontSize = 18.sp, fontFamily = MaterialSymbolsFont)
    val accent = if (facing) fixed.primaryFixed else fixed.tertiaryFixedDim
    // The spoken description rounds to whole degrees with the default locale, e.g. 295.6 becomes
    // "296".
    Canvas(modifier.semantics {
        contentDescription =
            "Kompas kiblat, ${String.format("%.0f", degrees)} derajat dari utara sejati"
    }, onDraw = QiblaHeadingDrawer(heading, degrees, accent, measurer, label, symbolStyle))
}

/**
 * Draws the dial into drawScope. The outer ring is laid out with an 18 dp inset from the smaller
 * half-size, and each part below is positioned relative to that ring.
 */
internal fun drawQiblaHeading(heading: Double?, degrees: Double, accent: Color, measurer: TextMeasurer, label: TextStyle,
    symbolStyle: TextStyle, drawScope: DrawScope) { with(drawScope) {
        val radius = size.minDimension / 2
        // A fixed white triangle at the top edge, outside any rotation, marks the direction the
        // top of the phone points.
        drawPath(Path().apply {
            moveTo(center.x, 0f)
            lineTo(center.x - 7.dp.toPx(), 12.dp.toPx())
            lineTo(center.x + 7.dp.toPx(), 12.dp.toPx())
            close()
        }, Color.White)
        // The whole dial turns by minus the heading, so its north mark points to true north as the
        // phone turns. A null heading leaves it north-up.
        rotate(-(heading?.toFloat() ?: 0f), center) {
            drawCircle(Color.White.copy(alpha = 0.08f), radius - 18.dp.toPx())
            drawCircle(Color.White.copy(alpha = 0.25f), radius - 18.dp.toPx(),
                style = Stroke(1.5.dp.toPx()))
            // 72 ticks, one every 5 degrees. Multiples of 90 get 12 dp, multiples of 30 get 8 dp
            // and the rest 4 dp. For example, 60 is long and bright (alpha .7) and 45 is short and
            // faint (alpha .3).
            repeat(72) { index ->
                val angle = index * 5
                val major = angle % 90 == 0
                val length =
                    if (major) 12.dp.toPx() else if (angle % 30 == 0) 8.dp.toPx() else 4.dp.toPx()
                rotate(angle.toFloat(), center) {
                    drawLine(Color.White.copy(alpha = if (angle % 30 == 0) .7f else .3f),
                        Offset(center.x, center.y - radius + 18.dp.toPx()),
                        Offset(center.x, center.y - radius + 18.dp.toPx() + length),
                        if (major) 2.dp.toPx() else 1.dp.toPx())
                }
            }
            // Cardinal letters are placed by sin and cos at 44 dp inside the ring and centred on
            // their measured size. Inside the rotation they turn with the dial.
            listOf("U" to 0, "T" to 90, "S" to 180, "B" to 270).forEach { (text, angle) ->
                val measured = measurer.measure(text, label)
                val rad = Math.toRadians(angle.toDouble())
                val distance = radius - 18.dp.toPx() - 26.dp.toPx()
                drawText(measured, topLeft = Offset(
                    center.x + (distance * sin(rad)).toFloat() - measured.size.width / 2f,
                    center.y - (distance * cos(rad)).toFloat() - measured.size.height / 2f))
            }
            // Nested inside the dial rotation, so the needle ends up at bearing minus heading on
            // screen.
            rotate(degrees.toFloat(), center) {
                drawLine(accent, center,
                    Offset(center.x, center.y - radius + 18.dp.toPx() + 34.dp.toPx()),
                    4.dp.toPx(), cap = StrokeCap.Round)
            }
            drawCircle(accent, 6.dp.toPx())
        }
        // The pin is placed outside the rotation using the same net angle, so the mosque glyph
        // stays upright. For example, bearing 295 and heading 280 give 15 degrees; at 100 px the
        // pin sits about 25.9 px right of and 96.6 px above the centre.
        val rad = Math.toRadians(degrees - (heading ?: 0.0))
        val pinDistance = radius - 18.dp.toPx()
        val pin = Offset(center.x + (pinDistance * sin(rad)).toFloat(),
            center.y - (pinDistance * cos(rad)).toFloat())
        drawCircle(accent, 16.dp.toPx(), pin)
        // "mosque" is drawn in the Material Symbols font, where the name renders as an icon glyph,
        // not as text.
        val mosque = measurer.measure("mosque", symbolStyle)
        drawText(mosque, topLeft = Offset(pin.x - mosque.size.width / 2f,
            pin.y - mosque.size.height / 2f))
    }
}

/**
 * Gives a true-north heading while the screen is resumed. Readings from compass are corrected by
 * the declination for this location and reset whenever the compass stops.
 */
@Composable private fun rememberCompass(location: Location, compass: Compass): CompassReading {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val headingState = remember { mutableStateOf<Double?>(null) }; var heading by headingState
    // The same value halt() sets.
    val accuracyState = remember { mutableIntStateOf(SensorManager.SENSOR_STATUS_UNRELIABLE) }; var accuracy by accuracyState
    val availableState = remember { mutableStateOf(false) }; var available by availableState
    DisposableEffect(location, owner, compass) {
        // Declination is computed once per effect from position, altitude (0 if none) and the
        // current time. A new location restarts the effect and recomputes it.
        val declination = GeomagneticField(location.latitude.toFloat(), location.longitude.toFloat(),
            if (location.hasAltitude()) location.altitude.toFloat() else 0f,
            System.currentTimeMillis()).declination.toDouble()
        // Holds the unregister callback from compass.start. Null means nothing is registered,
        // which also marks the sensor as unavailable.
        val stop = Ref.ObjectRef<(() -> Unit)?>()
        fun halt() = stopCompass(stop, availableState, headingState, accuracyState)
        fun start() {
            // Stops any earlier registration first, so a repeated RESUME never leaves two
            // listeners running.
            halt()
            stop.element = compass.start(context) { value, status ->
                accuracy = status
                // A null value clears the heading instead of keeping the previous one.
                heading = value?.let { QiblaDirection.trueHeading(it.toDouble(), declination) }
            }
            available = stop.element != null
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) start()
            if (event == Lifecycle.Event.ON_PAUSE) halt()
        }
        owner.lifecycle.addObserver(observer)
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) start()
        // Removes the observer and stops the compass through the same holders when the location,
        // owner or compass changes, or the card leaves composition.
        RememberCompassOnDispose(owner, observer, stop, availableState, headingState, accuracyState)
    }
    return CompassReading(available, heading, accuracy)
}

/**
 * Stops the compass listener and resets the reading, so a paused or left screen shows no stale
 * heading.
 */
internal fun stopCompass(unregister: Ref.ObjectRef<(() -> Unit)?>, registered: MutableState<Boolean>,
    heading: MutableState<Double?>, accuracy: MutableIntState) {
    // The callback is cleared after it runs, so later calls to stop, such as the one at the start
    // of start(), do not unregister a second time.
    unregister.element?.invoke(); unregister.element = null; registered.value = false; heading.value = null
    accuracy.intValue = SensorManager.SENSOR_STATUS_UNRELIABLE
}
