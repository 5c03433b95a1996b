package id.garrilor.sholat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the theme surface color, so it works only during composition.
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
    SeusaiNavigationBar(barTabs.entries.firstOrNull { it.value == tab }?.key ?: SeusaiTab.JADWAL) {
        onSelect(barTabs.getValue(it))
    }
}

// The small action classes call these names; each forwards to the one body in MainActivity.

internal fun notice(scope: CoroutineScope, snackbar: SnackbarHostState, text: String) =
    MainActivity.notice(scope, snackbar, text)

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
    try {
        WorshipService(activity).applyRecommendations(target, ids)
    } catch (e: Exception) {
        notice(scope, snackbar, e.message ?: "Pilihan belum dapat disimpan.")
        return
    }
    recommending.value = false
    refresh.intValue++
    // The open editor is reloaded so it lists the added readings.
    if (tab.intValue == 3) guard(editor, pending) { editor.open(target) }
    notice(scope, snackbar, "Bacaan pilihan tersimpan.")
}
