/*
 * Hosts the prayer-time app's whole Compose screen: onCreate prepares audio voices and both
 * notification channels, then SholatApp keeps every piece of screen state in remembered holders
 * and draws the tab, its bars and the dialogs from them. Tabs are plain numbers: 0, 3, 4 and 5 sit
 * on the bottom bar, 6 is the reader, and 1, 2, 7 and 8 are subpages with a back arrow. Callbacks
 * hand those holders to companion bodies, and top-level wrappers forward to the same bodies, so
 * every caller writes one shared copy of each state. Bumping the refresh counter is how a change
 * asks the remembered values and the home model to be rebuilt. Any move away from an editor with
 * unsaved changes goes through guard, which holds the move until the user saves or discards.
 */
package id.garrilor.sholat

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity keeps no fields of its own; all state lives in Compose holders created inside
 * SholatApp.
 */
class MainActivity : ComponentActivity() {
    /**
     * The channels are created before setContent, so the first readiness check can already find
     * them; a missing channel would read as not ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdzanVoices(this).initialize()
        enableEdgeToEdge()
        AdzanService.createChannel(this)
        FallbackAlert.createChannel(this)
        setContent { SholatTheme { SholatApp() } }
    }

    /**
     * Reads a fresh snapshot of the settings, system permissions and the home model on each
     * resume, and routes user actions through the companion bodies with the holders they change.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun SholatApp() {
        val store = remember { SettingsStore(this) }
        val scheduler = remember { AlarmScheduler(this) }
        // Settings are read from the store once here, then re-read on each resume or when
        // onScheduleChanged runs, so edits made elsewhere show up.
        val preferences = remember { mutableStateOf(store.read()) }
        var prefs by preferences
        val locationName = rememberLocationName(
            prefs.city.latitude,
            prefs.city.longitude,
            prefs.city.name
        )
        // A counter with no meaning of its own: each increment changes the key of every remember
        // below that lists it, forcing those values to be computed again.
        val refreshState = remember { mutableIntStateOf(0) }
        var refresh by refreshState
        val nowState = remember { mutableStateOf(Instant.now()) }
        var now by nowState
        val tabState = rememberSaveable {
            // A launch that carries the READER extra opens straight on the reader tab (6);
            // rememberSaveable keeps the chosen tab across configuration changes.
            mutableIntStateOf(if (intent.hasExtra(READER)) 6 else 0)
        }
        var tab by tabState
        // Read once per composition lifetime; when the intro is still pending, the location sheet
        // starts open.
        val introPending = remember { LocationModeController(this).introPending() }
        val cityDialog = remember { mutableStateOf(introPending) }
        var locationIntro by cityDialog

        fun closeLocation() {
            MainActivity.closeLocation(introPending, this, cityDialog)
        }

        val message = remember { mutableStateOf<String?>(null) }
        var alert by message
        val importingState = remember { mutableStateOf(false) }
        var importing by importingState
        val scope = rememberCoroutineScope()
        val snackbar = remember { SnackbarHostState() }

        fun notice(text: String) {
            MainActivity.notice(scope, snackbar, text)
        }

        fun onScheduleChanged() {
            MainActivity.onScheduleChanged(store, preferences, refreshState)
        }

        // The counter is bumped whether or not the permission was granted, so the readiness values
        // are read again in both cases.
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            refresh++
        }
        // A null uri means the picker was cancelled, and nothing happens.
        val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch {
                importing = true
                // importAudio turns its failures into a message string, so importing is reset and
                // the notice shown once the IO work ends.
                val result = withContext(Dispatchers.IO) { importAudio(uri, store) }
                importing = false
                notice(result)
                refresh++
            }
        }
        // The first rebuild runs once when the screen is composed; the observer then repeats the
        // same re-read and rebuild on each ON_RESUME until the composition leaves and the observer
        // is removed.
        DisposableEffect(Unit) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    prefs = store.read()
                    scheduler.rebuild()
                    now = Instant.now()
                    refresh++
                }
            }
            lifecycle.addObserver(observer)
            scheduler.rebuild()
            onDispose { lifecycle.removeObserver(observer) }
        }
        // tickNow drives nowState for as long as this composition is alive; every time-bucketed
        // remember below depends on it.
        LaunchedEffect(Unit) { tickNow(nowState) }

        // now changes every second, so a new 5-second bucket begins at least every 5 s.
        // These system checks are re-read on every tick, resume or refresh, not on every
        // recomposition.
        val alarmsAllowed = remember(refresh, now.epochSecond / 5) { scheduler.allowed() }
        val notificationsEnabled = remember(refresh, now.epochSecond / 5) {
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        }
        // The notification manager backs both the channel checks and the interruption filter
        // below.
        val manager = getSystemService(NotificationManager::class.java)
        // Every adzan channel must be enabled and the system-sound channel must still carry a sound.
        val channelsReady = remember(refresh, now.epochSecond / 5) {
            // A channel that does not exist yet gives null, so it passes the importance test but
            // fails the sound test on the fallback channel, and channelsReady is false.
            listOf(AdzanService.CHANNEL, FallbackAlert.CHANNEL).none {
                manager.getNotificationChannel(it)?.importance == NotificationManager.IMPORTANCE_NONE
            } && manager.getNotificationChannel(FallbackAlert.CHANNEL)?.sound != null
        }
        // The alarm volume, battery exemption and interruption filter are read on every
        // recomposition and are not cached.
        val alarmVolume = getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_ALARM)
        val battery = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        val interruptionFilter = manager.currentInterruptionFilter
        // Whatever error text the scheduler last stored; null when no error is recorded.
        val scheduleError = store.prefs.getString("schedule_error", null)
        // Computed once: true only when some installed activity answers the AUTO_START action.
        val autoStartAvailable = remember { Intent(AUTO_START).resolveActivity(packageManager) != null }
        // Notifications count as ready only when both the app-level switch and the channels are
        // on; Do Not Disturb counts as off only when the filter is INTERRUPTION_FILTER_ALL.
        val readiness = Readiness(
            alarmsAllowed,
            notificationsEnabled && channelsReady,
            alarmVolume,
            interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL,
            battery,
            scheduleError,
            autoStartAvailable
        )
        // Rebuilt on refresh, on a settings change, or when a new 30-second bucket starts; epoch
        // seconds 990 and 1019 both give bucket 33, while 1020 gives bucket 34.
        val home = remember(refresh, prefs, now.epochSecond / 30) { loadHomeModel(this, now) }
        // The prayer is saved by enum name so it survives recreation; when the home model has no
        // next prayer it starts on SUBUH.
        val prayerName = rememberSaveable { mutableStateOf(home.next?.prayer?.name ?: "SUBUH") }
        val activeFolderId by prayerName
        val sideName = rememberSaveable { mutableStateOf("AFTER") }
        val activeReadingSide by sideName
        // valueOf throws on an unknown name; the names written here come only from Prayer.name and
        // ReadingSide.name, or from the two starting literals.
        val activePrayer = Prayer.valueOf(activeFolderId)
        val activeSide = ReadingSide.valueOf(activeReadingSide)
        // A moment id can arrive with the launch intent; otherwise no moment is selected.
        val momentId = rememberSaveable { mutableStateOf(intent.getStringExtra(MOMENT)) }
        var activeMomentId by momentId
        val addingMoment = rememberSaveable { mutableStateOf(false) }
        var momentDialog by addingMoment
        // When the saved id no longer matches any moment in the home model, activeMoment is null
        // and the slot falls back to the selected prayer and side.
        val activeMoment = home.moments.firstOrNull { it.id == activeMomentId }
        val sequenceSlot: SequenceSlot = activeMoment?.slot ?: WorshipSlot(activePrayer, activeSide)

        fun select(target: SequenceSlot) {
            MainActivity.select(prayerName, sideName, momentId, target)
        }

        // The avatar opens this dialog; it leads to the account settings on tab 5.
        val accountDialog = remember { mutableStateOf(false) }
        var homeDialog by accountDialog
        val recommendingState = rememberSaveable { mutableStateOf(false) }
        var recommending by recommendingState

        // The editor's unsaved draft survives configuration changes as a snapshot string. Signing
        // in or out changes the store sequences are saved to, so the editor is made anew for it.
        val catalog = remember { ReadingCatalog.load(this) }
        // The account owner is the restore key: when it changes, the saved snapshot is dropped and
        // a new editor is built for that owner's store.
        val editor = rememberSaveable(WorshipAccount(this).owner(), saver = Saver<SequenceEditor, String>(
            save = { it.snapshot() },
            restore = { SequenceEditor(WorshipService(this), catalog).apply { restore(it) } }
        )) { SequenceEditor(WorshipService(this), catalog) }
        // Holds the action that guard deferred; while it is non-null the save-or-discard dialog
        // below is shown.
        val pendingState = remember { mutableStateOf<(() -> Unit)?>(null) }
        var pendingLeave by pendingState

        // Runs the action now, or after confirmation when the editor has unsaved changes.
        fun guard(action: () -> Unit) {
            MainActivity.guard(editor, pendingState, action)
        }

        // The reader key comes from the READER extra when present, otherwise it starts as an empty
        // string.
        val readerKeyState = rememberSaveable { mutableStateOf(intent.getStringExtra(READER) ?: "") }
        // A slot with an unfinished session; while it is non-null the resume dialog is shown.
        val resumeOfferState = remember { mutableStateOf<SequenceSlot?>(null) }
        var readerKey by readerKeyState
        var resumeOffer by resumeOfferState

        fun openReader(target: SequenceSlot, restart: Boolean) {
            MainActivity.openReader(this, target, home, restart, tabState, scope, snackbar, readerKeyState)
        }

        fun skipRecommendations() {
            MainActivity.skipRecommendations(this, recommendingState, refreshState, scope, snackbar)
        }

        val readerOpen = tab == 6
        // The tab a subpage returns to; openSubpage sets it, and it starts at settings (5).
        val parent = rememberSaveable { mutableIntStateOf(5) }
        val returnTab by parent

        // These are the subpages, which have no bottom bar and bypass guard when going back.
        val subpage = tab == 1 || tab == 2 || tab == 7 || tab == 8

        // The back arrow returns to the saved parent tab and bumps refresh, so the parent shows
        // current values.
        Scaffold(
            topBar = {
                SholatTopBar(
                    tab = tab,
                    home = home,
                    location = locationName,
                    city = prefs.city,
                    onBack = { tab = returnTab; refresh++ },
                    onLocation = { locationIntro = true },
                    onHome = { homeDialog = true }
                )
            },
            bottomBar = {
                if (!readerOpen && !subpage) {
                    // The bar is hidden on the reader and on subpages, and every switch between
                    // bar tabs passes through guard.
                    SholatBottomBar(tab) { target ->
                        guard {
                            // Opening the sequences tab first loads the slot now selected, so the
                            // editor matches the home selection.
                            if (target == 3) editor.open(sequenceSlot)
                            tab = target
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = cream
        ) { padding ->
            SholatAppContent(
                home, activePrayer, activeSide, prayerName, momentId, sideName, parent, tabState,
                editor, sequenceSlot, this, scope, readerKeyState, recommendingState, addingMoment,
                audioPicker, store, scheduler, readiness, notificationsEnabled, permissionLauncher,
                locationName, nowState, cityDialog, resumeOfferState, snackbar, refreshState,
                preferences, importingState, pendingState, message
            )(padding)
        }

        // Enabled only away from Jadwal. A subpage goes back to its parent at once; any other tab,
        // the reader included, returns to Jadwal through guard.
        BackHandler(tab != 0) {
            if (subpage) {
                tab = returnTab
            } else {
                guard { tab = 0; refresh++ }
            }
        }

        // Skipping and dismissing both close the sheet; only applying can also change the
        // selection.
        if (recommending) {
            RecommendationsSheet(
                catalog, home.sequences, WorshipSlot(activePrayer, activeSide),
                { target, ids ->
                    ApplyRecommendationsAction(
                        this, editor, recommendingState, pendingState, addingMoment, resumeOfferState,
                        tabState, refreshState, scope, snackbar
                    )(target, ids)
                    // The sheet closes only once the readings are saved; the selection then
                    // follows the slot they went to.
                    if (!recommending) select(target)
                },
                ::skipRecommendations,
                { recommending = false }
            )
        }
        // Saving selects the new moment, closes the dialog and refreshes. When saveMoment throws,
        // the dialog stays open and its message is shown.
        if (momentDialog) MomentDialog(
            null,
            { momentDialog = false }
        ) { value ->
            try {
                activeMomentId = WorshipService(this).saveMoment(value).id
                momentDialog = false
                refresh++
                notice("Momen ditambahkan. Atur rangkaiannya dari kartu di bawah.")
            } catch (e: Exception) {
                notice(e.message ?: "Momen belum dapat disimpan.")
            }
        }
        // Both buttons come from small action classes; the confirm button carries the editor and
        // pending holder, so leaving for settings can go through the unsaved-changes check.
        if (homeDialog) AlertDialog(
            onDismissRequest = { homeDialog = false },
            confirmButton = { OpenSettingsButton(editor, tabState, accountDialog, pendingState)() },
            dismissButton = { CloseAccountDialogButton(accountDialog)() },
            title = { Text("Akun Seusai") },
            text = { Text("Masuk dan sinkronisasi rangkaian diatur di Pengaturan.") }
        )
        // Runs onScheduleChanged when the location mode reports a change, re-reading the settings
        // and refreshing the screen.
        LocationModeLifecycle(::onScheduleChanged)
        // Dismissing the sheet also marks the location intro as shown, but only if it was pending
        // when the screen was built.
        if (locationIntro) ModalBottomSheet(onDismissRequest = ::closeLocation, containerColor = cream) {
            LocationSheetContent(introPending, store, this@MainActivity, preferences, refreshState, cityDialog)(this)
        }

        // The session is looked up once per offered slot and not again on each recomposition.
        resumeOffer?.let { offered ->
            val session = remember(offered) { WorshipService(this).session(offered, home.date) }
            AlertDialog(
                onDismissRequest = { resumeOffer = null },
                confirmButton = {
                    Button(onClick = {
                        resumeOffer = null
                        readerKey = (offered.parts + home.date.toString()).joinToString("|")
                        tab = 6
                    }) { Text("Lanjutkan") }
                },
                dismissButton = {
                    TextButton({
                        // Restarting starts a fresh session through openReader with restart set to
                        // true.
                        resumeOffer = null
                        openReader(offered, true)
                    }) { Text("Mulai Ulang") }
                },
                title = { Text("Sesi Belum Selesai") },
                text = { ResumeSummary(session, home) }
            )
        }
        // The action that guard deferred runs only after the draft is saved or thrown away.
        pendingLeave?.let { action ->
            AlertDialog(
                onDismissRequest = { pendingLeave = null },
                confirmButton = {
                    Button(onClick = {
                        try {
                            // When save throws, the dialog stays open and the deferred action does
                            // not run; only the error notice appears.
                            editor.save()
                            pendingLeave = null
                            refresh++
                            action()
                        } catch (e: Exception) {
                            notice(e.message ?: "Rangkaian belum dapat disimpan.")
                        }
                    }) { Text("Simpan") }
                },
                dismissButton = {
                    TextButton({
                        // Discarding cannot fail here, so the action always runs after it.
                        editor.discard()
                        pendingLeave = null
                        action()
                    }) { Text("Buang") }
                },
                title = { Text("Simpan Perubahan?") },
                text = { Text("Perubahan rangkaian belum disimpan.") }
            )
        }
        // A plain message dialog, shown whenever alert holds text.
        alert?.let { text ->
            AlertDialog(
                onDismissRequest = { alert = null },
                confirmButton = { Button({ alert = null }) { Text("Mengerti") } },
                text = { Text(text) }
            )
        }
    }

    /**
     * When no activity can handle the requested settings screen, the app's own details page opens
     * instead.
     */
    fun openSettings(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    /**
     * Copies the picked audio into a temporary file, checks its size, duration and audio track,
     * then moves it over the stored recording. Every failure, the specific require messages
     * included, gives the same user message, and the earlier recording is kept because the move
     * happens only after all checks pass.
     */
    internal fun importAudio(uri: Uri, store: SettingsStore): String {
        // The temporary file sits in filesDir, next to the app's other files; it is deleted in the
        // finally block.
        val temp = File.createTempFile("adzan-", ".import", filesDir)
        return try {
            // openInputStream can return null for a content URI, and requireNotNull turns that
            // into an exception inside the try.
            contentResolver.openInputStream(uri).use { input ->
                val stream = requireNotNull(input) { "File tidak dapat dibuka" }
                FileOutputStream(temp).use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val read = stream.read(buffer)
                        if (read == -1) break
                        total += read
                        // The limit is 20 × 1,048,576 bytes. It is checked before each write, so
                        // no chunk past the limit reaches the file: at a running total of
                        // 20,971,000, an 8,192-byte read takes it to 20,979,192 and the copy
                        // stops.
                        require(total <= 20_971_520L) { "File melebihi 20 MB" }
                        output.write(buffer, 0, read)
                    }
                }
            }
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(temp.absolutePath)
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                require(duration in 1L..600_000L) { "Durasi harus antara 1 milidetik dan 10 menit" }
                require(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes") {
                    "File tidak berisi audio"
                }
            } finally {
                // The retriever is released whether or not the checks pass.
                retriever.release()
            }
            // REPLACE_EXISTING with ATOMIC_MOVE swaps the new recording in as one step, so the
            // stored file holds either the old audio or the new one.
            Files.move(
                temp.toPath(),
                store.audioFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
            // Marked as imported only after the move has succeeded.
            AdzanVoices(this).markImported()
            store.log("Rekaman adzan lokal diperbarui")
            "Rekaman tersimpan dan dapat diputar offline. Jalankan tes untuk memeriksa suaranya."
        } catch (e: Exception) {
            "Audio tidak dapat diimpor. Gunakan file audio yang valid, maksimal 20 MB dan 10 menit. Rekaman sebelumnya tetap tersimpan."
        } finally {
            // After a successful move nothing is left at the temporary path, so this delete
            // matters only when a failure occurs.
            temp.delete()
        }
    }

    /**
     * These bodies take the holders they change as arguments, so they do not depend on the
     * composable scope that created them.
     */
    companion object {
        /**
         * Used only to ask whether any activity handles this action; the answer sets
         * autoStartAvailable.
         */
        const val AUTO_START = "com.cyin.himgr.applicationmanager.view.activities.AUTO_START_ACTIVITY"
        /**
         * Intent extra keys: MOMENT preselects a moment id, and READER opens the reader tab with
         * that key.
         */
        const val MOMENT = "moment"
        const val READER = "reader"

        // The bodies below serve SholatApp's callbacks. They take the state holders they
        // write, so SholatAppContent and the small action classes share one copy of each.

        internal fun closeLocation(introPending: Boolean, activity: MainActivity, cityDialog: MutableState<Boolean>) {
            // The sheet always closes; the intro is recorded as shown only if it was still
            // pending.
            cityDialog.value = false
            if (introPending) LocationModeController(activity).introShown()
        }

        internal fun notice(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
            // showSnackbar suspends until the bar goes away, so it runs in a launched coroutine
            // and the caller returns at once.
            scope.launch { snackbar.showSnackbar(text) }
        }

        // Settings changed elsewhere are re-read and the screen refreshed.
        internal fun onScheduleChanged(store: SettingsStore, prefs: MutableState<Preferences>, refresh: MutableIntState) {
            // The settings are replaced wholesale from the store, then the counter bump makes the
            // keyed values reload.
            prefs.value = store.read()
            refresh.intValue++
        }

        /**
         * Reads the stored settings and copies in only prayers, imsak, Hijri correction and sahur,
         * so other fields keep their stored values. Saving, alarm rebuild and state update run
         * inside AlarmScheduler.serialized. When anything throws, refresh is not bumped and only a
         * notice is shown.
         */
        internal fun save(
            store: SettingsStore,
            scheduler: AlarmScheduler,
            prefs: MutableState<Preferences>,
            refresh: MutableIntState,
            scope: CoroutineScope,
            snackbar: SnackbarHostState,
            preferences: Preferences,
        ) {
            try {
                AlarmScheduler.serialized {
                    val updated = store.read().copy(
                        prayers = preferences.prayers,
                        imsakEnabled = preferences.imsakEnabled,
                        hijriCorrection = preferences.hijriCorrection,
                        sahurEnabled = preferences.sahurEnabled
                    )
                    store.save(updated)
                    scheduler.rebuild()
                    // The shown settings change only after save and rebuild have both succeeded.
                    prefs.value = updated
                }
                refresh.intValue++
            } catch (e: Exception) {
                notice(scope, snackbar, "Pengaturan belum dapat disimpan. Coba lagi.")
            }
        }

        internal fun select(
            prayerName: MutableState<String>,
            sideName: MutableState<String>,
            momentId: MutableState<String?>,
            target: SequenceSlot,
        ) {
            // A worship slot sets prayer and side and clears the moment. A moment slot sets only
            // the id and leaves prayer and side alone, so the screen returns to them if that
            // moment disappears.
            when (target) {
                is WorshipSlot -> {
                    prayerName.value = target.prayer.name
                    sideName.value = target.side.name
                    momentId.value = null
                }
                is MomentSlot -> momentId.value = target.id
            }
        }

        internal fun guard(editor: SequenceEditor, pending: MutableState<(() -> Unit)?>, action: () -> Unit) {
            // With a clean editor the action runs at once; with unsaved changes it is stored and
            // the dialog in SholatApp decides.
            if (editor.dirty) pending.value = action else action()
        }

        // Opens the sequence editor on slot (tab 3).
        internal fun editSequence(editor: SequenceEditor, slot: SequenceSlot, tab: MutableIntState) {
            // Nothing happens when the editor tab is already showing, so the slot open there is
            // not replaced.
            if (tab.intValue != 3) {
                editor.open(slot)
                tab.intValue = 3
            }
        }

        /**
         * Starts or restarts the session first; the reader key and tab 6 are set only when that
         * call succeeds, and otherwise its message appears as a notice.
         */
        internal fun openReader(
            activity: MainActivity,
            target: SequenceSlot,
            home: HomeModel,
            restart: Boolean,
            tab: MutableIntState,
            scope: CoroutineScope,
            snackbar: SnackbarHostState,
            readerKey: MutableState<String>,
        ) {
            try {
                WorshipService(activity).startSession(target, home.date, restart)
                readerKey.value = (target.parts + home.date.toString()).joinToString("|")
                tab.intValue = 6
            } catch (e: Exception) {
                notice(scope, snackbar, e.message ?: "Sesi belum dapat dimulai.")
            }
        }

        // Starts reading slot: resume offer, editor or reader.
        internal fun startReading(
            activity: MainActivity,
            slot: SequenceSlot,
            home: HomeModel,
            resumeOffer: MutableState<SequenceSlot?>,
            editor: SequenceEditor,
            tab: MutableIntState,
            scope: CoroutineScope,
            snackbar: SnackbarHostState,
            readerKey: MutableState<String>,
        ) {
            // An existing session for today comes first, then an empty sequence, which sends the
            // user to the editor with a hint; only a non-empty sequence with no session opens the
            // reader fresh.
            val service = WorshipService(activity)
            if (service.session(slot, home.date) != null) {
                resumeOffer.value = slot
            } else if (service.sequence(slot).isEmpty()) {
                editSequence(editor, slot, tab)
                notice(scope, snackbar, "Pilih bacaan terlebih dahulu.")
            } else {
                openReader(activity, slot, home, false, tab, scope, snackbar, readerKey)
            }
        }

        // Skips the recommendations.
        internal fun skipRecommendations(
            activity: MainActivity,
            recommending: MutableState<Boolean>,
            refresh: MutableIntState,
            scope: CoroutineScope,
            snackbar: SnackbarHostState,
        ) {
            // The skip is recorded first; then the sheet closes and the refresh shows the
            // resulting state.
            WorshipService(activity).skipRecommendations()
            recommending.value = false
            refresh.intValue++
            notice(scope, snackbar, "Jadwal tetap siap. Rekomendasi dapat dibuka lagi dari Rangkaian.")
        }

        internal fun openSubpage(tab: MutableIntState, parent: MutableIntState, page: Int) {
            // Only settings (5) and sequences (3) are remembered as parents; from any other tab,
            // such as 4, back leads to Jadwal (0).
            parent.intValue = if (tab.intValue == 5 || tab.intValue == 3) tab.intValue else 0
            tab.intValue = page
        }
    }
}

/**
 * The screen's background color: the current theme's surface color.
 */
internal val cream: Color
    @Composable get() = MaterialTheme.colorScheme.surface

// The bottom bar's tabs and the tab numbers they open.
private val barTabs = mapOf(
    SeusaiTab.JADWAL to 0,
    SeusaiTab.RANGKAIAN to 3,
    SeusaiTab.KIBLAT to 4,
    SeusaiTab.PENGATURAN to 5,
)

/**
 * Subpages 1, 2, 7 and 8 get a back arrow and their title. The main tabs and the reader show the
 * app bar, whose avatar calls onHome.
 */
@Composable
internal fun SholatTopBar(
    tab: Int,
    home: HomeModel,
    location: String,
    city: City,
    onBack: () -> Unit,
    onLocation: () -> Unit,
    onHome: () -> Unit,
) {
    // Tabs 1, 2, 7 and 8 get a titled back bar; every other tab, the reader included, gets the
    // main bar with location and avatar.
    when (tab) {
        1 -> SubpageTopBar("Suara & alarm", onBack)
        2 -> SubpageTopBar("Kesiapan alarm", onBack)
        7 -> SubpageTopBar("Imsakiyah", onBack)
        8 -> SubpageTopBar("Riwayat", onBack)
        else -> SeusaiTopBar(location, onLocation, onHome)
    }
}

@Composable
internal fun SholatBottomBar(tab: Int, onSelect: (Int) -> Unit) {
    // The tab number is looked up back to its bar entry; a tab without one, such as the reader or
    // a subpage, highlights JADWAL.
    SeusaiNavigationBar(barTabs.entries.firstOrNull { it.value == tab }?.key ?: SeusaiTab.JADWAL) {
        onSelect(barTabs.getValue(it))
    }
}

// The small action classes call these names; each forwards to the one body in MainActivity.

internal fun notice(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) =
    MainActivity.notice(scope, snackbar, text)

/**
 * Same behaviour as the companion body; it exists so callers outside the activity can use the
 * plain name.
 */
internal fun onScheduleChanged(store: SettingsStore, preferences: MutableState<Preferences>, refresh: MutableIntState) =
    MainActivity.onScheduleChanged(store, preferences, refresh)

internal fun guard(editor: SequenceEditor, pending: MutableState<(() -> Unit)?>, action: () -> Unit) =
    MainActivity.guard(editor, pending, action)

internal fun save(
    store: SettingsStore,
    scheduler: AlarmScheduler,
    preferences: MutableState<Preferences>,
    refresh: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    prefs: Preferences,
) = MainActivity.save(store, scheduler, preferences, refresh, scope, snackbar, prefs)

internal fun openEditor(editor: SequenceEditor, slot: SequenceSlot, tab: MutableIntState) =
    MainActivity.editSequence(editor, slot, tab)

internal fun startReading(
    activity: MainActivity,
    slot: SequenceSlot,
    home: HomeModel,
    resumeOffer: MutableState<SequenceSlot?>,
    editor: SequenceEditor,
    tab: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    readerKey: MutableState<String>,
) = MainActivity.startReading(activity, slot, home, resumeOffer, editor, tab, scope, snackbar, readerKey)

internal fun skipRecommendations(
    activity: MainActivity,
    recommending: MutableState<Boolean>,
    refresh: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) = MainActivity.skipRecommendations(activity, recommending, refresh, scope, snackbar)

internal fun closeLocation(introPending: Boolean, activity: MainActivity, cityDialog: MutableState<Boolean>) =
    MainActivity.closeLocation(introPending, activity, cityDialog)

/**
 * Applies the readings chosen in the recommendations sheet to target. The sheet closes only once
 * they are saved; a refusal, such as an empty choice, stays on screen as a notice. The moment
 * dialog and resume offer ride along in the adapter but are left alone: the sheet is modal, so
 * neither is open while it applies.
 */
internal fun applyChosenReadings(
    activity: MainActivity,
    editor: SequenceEditor,
    recommending: MutableState<Boolean>,
    pending: MutableState<(() -> Unit)?>,
    addingMoment: MutableState<Boolean>,
    resumeOffer: MutableState<SequenceSlot?>,
    tab: MutableIntState,
    refresh: MutableIntState,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    target: WorshipSlot,
    ids: List<String>,
) {
    // A refused choice leaves the sheet open: the function returns before closing it, and the
    // service's message is shown.
    try {
        WorshipService(activity).applyRecommendations(target, ids)
    } catch (e: Exception) {
        notice(scope, snackbar, e.message ?: "Pilihan belum dapat disimpan.")
        return
    }
    // Reached only after a successful save, so the sheet closes and the screen reloads.
    recommending.value = false
    refresh.intValue++
    // The open editor is reloaded so it lists the added readings.
    if (tab.intValue == 3) guard(editor, pending) { editor.open(target) }
    // This confirmation is shown even while the editor reload waits on the save-or-discard dialog.
    notice(scope, snackbar, "Bacaan pilihan tersimpan.")
}
