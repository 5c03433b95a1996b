/*
 * Renders the body of the app's scaffold by switching on the shared tab counter and composing one
 * screen per value, passing each the padded modifier. All navigation and data flow go through the
 * MutableState and MutableIntState holders given to the constructor, so a callback that writes
 * tab, parent, refresh or a selection causes recomposition of whichever branch reads that state.
 * Callbacks are cached with remember, and the listed keys decide when a cached lambda is rebuilt.
 * When the tab changes, Compose discards everything remembered inside the old branch, so it is
 * recreated from scratch when the user returns.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.edit
import androidx.core.net.toUri
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Scaffold content of SholatApp: shows the page selected by the current tab.
internal class SholatAppContent(
    private val home: HomeModel,
    private val prayer: Prayer,
    private val side: ReadingSide,
    private val prayerName: MutableState<String>,
    private val momentId: MutableState<String?>,
    private val sideName: MutableState<String>,
    private val parent: MutableIntState,
    private val tab: MutableIntState,
    private val editor: SequenceEditor,
    private val slot: SequenceSlot,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val readerKey: MutableState<String>,
    private val recommending: MutableState<Boolean>,
    private val addingMoment: MutableState<Boolean>,
    private val audioPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val store: SettingsStore,
    private val scheduler: AlarmScheduler,
    private val readiness: Readiness,
    private val notifications: Boolean,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val locationName: String,
    private val now: MutableState<Instant>,
    private val cityDialog: MutableState<Boolean>,
    private val resumeOffer: MutableState<SequenceSlot?>,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
    private val preferences: MutableState<Preferences>,
    private val importing: MutableState<Boolean>,
    private val pending: MutableState<(() -> Unit)?>,
    private val message: MutableState<String?>,
) {
    /**
     * Unknown tab values fall through to the empty else branch and show nothing.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold's inner padding is applied once here and the same modifier is handed to
        // every screen, so each screen must not add the scaffold padding again.
        val modifier = Modifier.padding(padding)
        when (tab.intValue) {
            0 -> {
                // The non-null assertion means tab 0 must not compose before now holds an Instant,
                // or it throws.
                val instant = now.value!!
                // Choosing a prayer also clears momentId, so a moment picked under the previous
                // prayer does not remain selected.
                val onPrayer: (Prayer) -> Unit = remember(prayerName, momentId) {
                    { it: Prayer ->
                        prayerName.value = it.name
                        momentId.value = null
                    }
                }
                val onSide: (ReadingSide) -> Unit = remember(sideName) {
                    { it: ReadingSide -> sideName.value = it.name }
                }
                // With no keys this lambda is built on first composition and never rebuilt, so it
                // keeps writing through the instance that first created it.
                val onCityDialog: () -> Unit = remember { { cityDialog.value = true } }
                val onReadiness: () -> Unit = remember(parent, tab) {
                    { MainActivity.openSubpage(tab, parent, 2) }
                }
                val onSoundAlarm: () -> Unit = remember(parent, tab) {
                    { MainActivity.openSubpage(tab, parent, 1) }
                }
                val onEditor: () -> Unit = remember(tab, editor, slot) {
                    { MainActivity.editSequence(editor, slot, tab) }
                }
                val onStart: () -> Unit = remember(
                    activity, slot, home, tab, editor,
                    scope, readerKey
                ) {
                    {
                        // Only activity, slot, home, tab, editor, scope and readerKey are keys, so
                        // a new resumeOffer or snackbar alone does not rebuild this cached
                        // callback.
                        MainActivity.startReading(
                            activity, slot, home, resumeOffer, editor, tab,
                            scope, snackbar, readerKey
                        )
                    }
                }
                val onRecommend: () -> Unit = remember(recommending) { { recommending.value = true } }
                val onSkipRecommendations: () -> Unit = remember(
                    activity, recommending,
                    scope
                ) {
                    {
                        MainActivity.skipRecommendations(
                            activity, recommending, refresh, scope, snackbar
                        )
                    }
                }
                val onImsakiyah: () -> Unit = remember(parent, tab) {
                    { MainActivity.openSubpage(tab, parent, 7) }
                }
                // momentId is read during composition here, so changing it through onMoment
                // recomposes this branch and HomeScreen gets the new value.
                val momentText = momentId.value
                val onMoment: (String) -> Unit = remember(momentId) { { it: String -> momentId.value = it } }
                val onAddMoment: () -> Unit = remember(addingMoment) { { addingMoment.value = true } }
                HomeScreen(
                    home, instant, prayer, side, onPrayer,
                    onSide, onCityDialog, onReadiness, onSoundAlarm,
                    onEditor, onStart, onRecommend,
                    onSkipRecommendations, onImsakiyah, modifier, momentText,
                    onMoment, onAddMoment, readiness
                )
            }

            1 -> {
                // Tabs 1, 2, 5 and 7 all assert preferences is non-null, so they require
                // preferences to be loaded first.
                val preferencesValue = preferences.value!!
                val schedule = home.schedule
                val imsak = home.imsak
                val date = home.date
                // The text is keyed only on preferences and the date, not on now, so it does not
                // refresh as time passes within the same day and settings.
                val sahurText = remember(preferences.value, date) {
                    val next = now.value
                    // The copy forces sahurEnabled to true so the next sahur time is still
                    // computed and shown while the user has sahur turned off.
                    val event = PrayerSchedule.nextSahur(
                        next!!,
                        preferences.value!!.copy(sahurEnabled = true)
                    )
                    // If nextSahur returns null, or the event has no time, the safe calls carry
                    // null through and sahurText is null. Otherwise the time is shown in the
                    // city's zone with an Indonesian day and month name, formatted as weekday,
                    // day, short month and year, then hour and minute after a middle dot.
                    event?.at?.atZone(preferences.value!!.city.zoneId)
                        ?.format(
                            DateTimeFormatter.ofPattern("EEEE, d MMM yyyy · HH:mm", Locale.forLanguageTag("id-ID"))
                        )
                }
                val importingValue = importing.value
                val refreshValue = refresh.intValue
                val pickAudio: () -> Unit = remember(audioPicker) {
                    { audioPicker.launch(arrayOf("audio/*")) }
                }
                // Every notice also bumps the shared refresh counter, so parts that read it
                // re-read their state.
                val onNotice: (String) -> Unit = remember(scope) {
                    { it: String ->
                        refresh.intValue = refresh.intValue + 1
                        MainActivity.notice(scope, snackbar, it)
                    }
                }
                // The argument is passed to save unchanged.
                val onSaveSettings: (Preferences) -> Unit = remember(store, scheduler, scope) {
                    {
                        MainActivity.save(
                            store, scheduler, preferences, refresh,
                            scope, snackbar, it
                        )
                    }
                }
                SoundAlarmScreen(
                    preferencesValue, schedule, imsak, sahurText,
                    importingValue, refreshValue, pickAudio, onNotice,
                    onSaveSettings, modifier
                )
            }

            // The upcoming-alarm list is rebuilt from the stored epoch-millisecond values on every
            // recomposition of this branch. A missing key reads as 0, and a time not strictly
            // after now is dropped. For example, with now at 1000, a stored Sahur time of 1500 is
            // kept, one equal to 1000 is dropped and an absent one is dropped. The merged pairs
            // are sorted by time, earliest first.
            2 -> ReadinessScreen(
                readiness,
                (Prayer.entries
                    .mapNotNull {
                        // Each prayer's time is read from the key "scheduled_" followed by its
                        // ordinal and labelled with getDisplayName().
                        val time = store.prefs
                            .getLong("scheduled_" + it.ordinal, 0)
                        (if (time > now.value!!.toEpochMilli())
                            (it.displayName to time)
                        else
                            null)
                    } +
                        listOfNotNull(
                            (store.prefs.getLong("scheduled_5", 0L)).takeIf { now.value!!.toEpochMilli() < it }
                                ?.let { "Imsak" to it }
                        ) +
                        listOf(AlarmScheduler.SAHUR_ID, AlarmScheduler.SAHUR_SNOOZE_ID).mapNotNull {
                            // The sahur alarm is labelled "Sahur" and its snooze "Sahur (ditunda)".
                            val label = if (it == AlarmScheduler.SAHUR_ID) "Sahur" else "Sahur (ditunda)"
                            (store.prefs
                                .getLong("scheduled_" + it, 0))
                                    .takeIf { next -> now.value!!.toEpochMilli() < next }
                                ?.let { label to it }
                        }).sortedWith(PairSecondComparator()),
                preferences.value!!.city.zoneId,
                now.value!!,
                store.prefs.getLong("scheduled_100", 0),
                store.prefs
                    .getString("diagnostics", "Belum ada catatan. Jalankan tes adzan.") ?: "",
                remember(activity) {
                    {
                        // The exact-alarm settings screen is opened for this package only on API
                        // 31 and above. On older versions the tap does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.openSettings(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                "package:${activity.packageName}".toUri()
                            )
                        )
                    }
                },
                remember(notifications, store, notificationPermission, activity) {
                    {
                        // On API 33 and above, the runtime permission dialog is tried once while
                        // notifications are off. Every later tap, and every tap on older versions
                        // or with notifications on, opens the app's notification settings instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifications &&
                            !store.prefs.getBoolean("asked_notifications", false)
                        ) {
                            // The asked flag is written before launching the request, so even if
                            // the dialog is dismissed, the next tap goes to the settings screen.
                            store.prefs.edit { putBoolean("asked_notifications", true) }
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else activity.openSettings(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        )
                    }
                },
                remember(activity) { { activity.openSettings(Intent(Settings.ACTION_SOUND_SETTINGS)) } },
                remember(activity) {
                    {
                        // This opens the general battery optimization list rather than a
                        // per-package request, so no package URI is attached.
                        activity.openSettings(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        )
                    }
                },
                remember(activity) {
                    {
                        // The intent uses a fixed action string with no package or data. Whether
                        // it resolves depends on the device, and handling a missing target is left
                        // to openSettings.
                        activity.openSettings(
                            Intent(MainActivity.AUTO_START)
                        )
                    }
                },
                remember(scope, scheduler) {
                    {
                        // scheduler.test() runs first, and its Boolean result chooses which
                        // snackbar message is shown.
                        MainActivity.notice(
                            scope, snackbar,
                            if (scheduler.test())
                                "Tes dijadwalkan. Kunci layar dan tunggu satu menit."
                            else
                                "Tes gagal dijadwalkan. Periksa izin alarm."
                        )
                        // The counter is bumped after the test is scheduled, so readers of refresh
                        // see the new state.
                        refresh.intValue = refresh.intValue + 1
                    }
                },
                remember(scheduler) {
                    {
                        // This cancels the test alarm, whose stored time is read from
                        // "scheduled_100" above.
                        scheduler.cancel(AlarmScheduler.TEST_ID)
                        refresh.intValue = refresh.intValue + 1
                    }
                },
                remember(activity, store) {
                    {
                        // The fallback alert is cancelled before the service is stopped, the stop
                        // is logged in the store, and then refresh is bumped.
                        FallbackAlert.cancel(activity)
                        activity.stopService(Intent(activity, AdzanService::class.java))
                        store.log("Pengguna menekan berhenti dari aplikasi")
                        refresh.intValue = refresh.intValue + 1
                    }
                },
                remember(store) {
                    {
                        // With the key removed, the next read of "diagnostics" falls back to the
                        // default "Belum ada catatan" text.
                        store.prefs.edit { remove("diagnostics") }
                        refresh.intValue = refresh.intValue + 1
                    }
                },
                modifier
            )

            // Opening a sequence, starting a recommendation and going to subpage 8 are each passed
            // to guard together with pending rather than being run directly.
            3 -> SequenceEditorScreen(
                editor,
                remember(editor, prayerName, sideName, momentId) {
                    {
                        MainActivity.guard(editor, pending) {
                            // The editor is opened on the chosen item before the prayer, side and
                            // moment selections are updated with the same item.
                            editor.open(it)
                            MainActivity.select(prayerName, sideName, momentId, it)
                        }
                    }
                },
                remember(editor, recommending) {
                    {
                        MainActivity.guard(editor, pending) { recommending.value = true }
                    }
                },
                remember { { refresh.intValue = refresh.intValue + 1 } },
                remember(scope) {
                    { MainActivity.notice(scope, snackbar, it) }
                },
                remember(editor, parent, tab) {
                    {
                        MainActivity.guard(editor, pending) {
                            MainActivity.openSubpage(tab, parent, 8)
                        }
                    }
                },
                modifier
            )

            // Tapping the Qibla action forwards the store, preferences and refresh holders to
            // onScheduleChanged, the same call used by onReload in tab 5.
            4 -> QiblaPanel(
                remember(store) {
                    { MainActivity.onScheduleChanged(store, preferences, refresh) }
                },
                modifier
            )

            5 -> {
                // Reading refresh here keys the voice lookup to it, so any callback that bumps
                // refresh makes the selected voice be read again.
                val refreshSettings = refresh.intValue
                val selectedVoice = remember(refreshSettings) {
                    AdzanVoices(activity).selected()
                }
                // The title falls back when the id is not in adzanVoices: "import" shows "Rekaman
                // pribadi", and any other unknown id shows "Nada alarm HP".
                val selectedTitle = adzanVoices.find { it.id == selectedVoice }?.title
                    ?: if (selectedVoice == "import") "Rekaman pribadi" else "Nada alarm HP"
                val activePrayers = preferences.value!!.prayers.values.count { it.enabled }
                // For example, three enabled prayers with imsak on and sahur off give "3 waktu
                // aktif · Imsak aktif", and the sahur part is added only when sahurEnabled is
                // true.
                val alarmSummary = "$activePrayers waktu aktif · Imsak " +
                        (if (preferences.value!!.imsakEnabled)
                            "aktif"
                        else
                            "nonaktif") +
                        (if (preferences.value!!.sahurEnabled)
                            " · Sahur aktif"
                        else
                            "")
                // With no key, the version name is read once per visit to this tab. A null
                // versionName shows as an empty string.
                val version = remember {
                    activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
                }
                // The label and the ramadan value both take home.date and the stored
                // hijriCorrection, so changing the correction updates both on the next
                // recomposition.
                val hijriLabel = HijriCalendar.label(
                    home.date,
                    preferences.value!!.hijriCorrection
                )
                val hijriCorrection = preferences.value!!.hijriCorrection
                val ramadan = HijriCalendar.ramadan(
                    home.date,
                    preferences.value!!.hijriCorrection
                )
                val onSoundAlarm: () -> Unit = remember(tab, parent) {
                    { MainActivity.openSubpage(tab, parent, 1) }
                }
                val onReadiness: () -> Unit = remember(tab, parent) {
                    { MainActivity.openSubpage(tab, parent, 2) }
                }
                val onRecommendOpen: () -> Unit = remember(recommending) { { recommending.value = true } }
                val onLicense: () -> Unit = remember(activity) {
                    {
                        // The whole license asset is read as UTF-8 into message. use closes the
                        // reader even if reading throws.
                        message.value = activity.assets.open("collections/LICENSE-fitrahive.txt")
                            .bufferedReader(charset = Charsets.UTF_8)
                            .use { it.readText() }
                    }
                }
                val onReload: () -> Unit = remember(store) {
                    { MainActivity.onScheduleChanged(store, preferences, refresh) }
                }
                val onHijriCorrection: (Int) -> Unit = remember(store, scheduler, scope) {
                    {
                        // The new correction is saved as a copy of the current preferences, with
                        // only hijriCorrection replaced.
                        MainActivity.save(
                            store, scheduler, preferences, refresh,
                            scope, snackbar,
                            preferences.value!!.copy(hijriCorrection = it)
                        )
                    }
                }
                val onImsakiyah: () -> Unit = remember(tab, parent) {
                    { MainActivity.openSubpage(tab, parent, 7) }
                }
                SettingsScreen(
                    selectedTitle,
                    alarmSummary,
                    readiness, version, hijriLabel, hijriCorrection, ramadan,
                    onSoundAlarm, onReadiness, onRecommendOpen, onLicense, onReload,
                    onHijriCorrection, onImsakiyah, modifier,
                )
            }

            6 -> {
                // readerKey is asserted non-null inside the remember, so tab 6 throws if it is
                // reached with no key set.
                val readerKeyValue = readerKey.value
                // The reader key is "collection|moment|date".
                val state = remember(readerKeyValue) {
                    // Any count other than three pieces yields null. For example, "x|y|z" gives
                    // three parts, but "x|y" or one extra "|" gives null.
                    val parts = readerKeyValue!!.split("|")
                    (if (parts.size != 3) {
                        null
                    } else {
                        // The third piece is parsed as an ISO local date (year-month-day), so a
                        // three-part key with a malformed date throws rather than yielding null.
                        ReaderState(
                            WorshipService(activity),
                            SequenceSlot.of(parts[0], parts[1]),
                            LocalDate.parse(parts[2])
                        )
                    })
                }
                // The reader is shown only when the state exists and has a session. Otherwise the
                // branch sends the user back to tab 0.
                if (state?.session != null) ReaderScreen(
                    state,
                    remember(tab) {
                        {
                            // Closing the reader returns to tab 0 and bumps refresh, so the home
                            // screen re-reads progress.
                            tab.intValue = 0
                            refresh.intValue = refresh.intValue + 1
                        }
                    },
                    remember(scope) {
                        { MainActivity.notice(scope, snackbar, it) }
                    },
                    modifier
                ) else LaunchedEffect(Unit) {
                    // Keyed on Unit, this runs once when the fallback enters composition. It
                    // changes the tab after the frame instead of writing state during composition.
                    tab.intValue = 0
                }
            }

            7 -> {
                // Rows are recomputed when the month or the preferences change.
                val month = HijriCalendar.ramadan(home.date, preferences.value!!.hijriCorrection)
                val preferencesValue = preferences.value
                // The table is read from preferences.value inside the lambda, but it is recomputed
                // only when month or preferencesValue changes.
                val rows = remember(month, preferencesValue) {
                    Imsakiyah.rows(month, preferences.value!!)
                }
                // The preset action opens the Settings tab (5) directly instead of calling
                // openSubpage; back from the table returns to returnTab.
                ImsakiyahScreen(
                    month,
                    rows,
                    home.date,
                    locationName,
                    preferences.value!!.hijriCorrection,
                    remember(tab) { { tab.intValue = 5 } },
                    modifier
                )
            }

            // The History instance lives only while tab 8 stays composed. Leaving and returning
            // builds a new one with a fresh WorshipService.
            8 -> HistoryScreen(
                remember { History(WorshipService(activity)) },
                home.date, modifier
            )

            else -> {}
        }
    }
}
