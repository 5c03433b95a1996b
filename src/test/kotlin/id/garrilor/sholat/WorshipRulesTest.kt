/*
 * Checks the rules of the worship features through WorshipService, ReaderState, SequenceEditor and
 * ReadingCatalog on Robolectric. Refusals are read as exception messages through
 * WorshipKit.message, so each case pins the exact text shown to the user. Time comes from clocks
 * fixed by AlarmTestKit.at, and services built on the same context share stored data, so one
 * service can see a session or timer that another saved. Scheduled reminders and timers are read
 * back from the shadowed AlarmManager.
 */
package id.garrilor.sholat

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import id.garrilor.sholat.WorshipKit.message
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorshipRulesTest {
    private val ctx get() = AlarmTestKit.ctx
    /**
     * Builds a guest-owned service whose clock is fixed at millis; the timer test builds several
     * at different instants over the same stored session.
     */
    private fun service(millis: Long) = WorshipService(ctx, WorshipOwner.Guest, AlarmTestKit.at(millis))
    /**
     * Activities default to a target of 1.
     */
    private fun activity(title: String, kind: ItemKind, target: Int = 1) = ReadingEntry.activity(title, kind, target)

    // Names are 1–40 characters after trimming; a reminder needs a time and is set for the next
    // occurrence strictly after now in the city's zone; a deleted moment's alarm posts nothing.
    @Test fun momentValidationAndReminderTimes() {
        // The clock is fixed at 07:30 on Monday 10 March 2025 in the Jakarta zone.
        val service = WorshipService(ctx, WorshipOwner.Guest, AlarmTestKit.at("2025-03-10T07:30"))
        // A blank name trims to nothing and 41 characters is one too many.
        listOf(" ", "x".repeat(41)).forEach {
            assertEquals("Nama momen harus 1–40 karakter.", message { service.saveMoment(Moment("a", it, null, false)) })
        }
        // The saved name is trimmed.
        assertEquals("Dhuha", service.saveMoment(Moment("dhuha", "  Dhuha ", LocalTime.of(7, 30), true)).name)
        service.saveMoment(Moment("kajian", "Kajian", LocalTime.of(8, 0), true))
        // Forty characters inside spaces trim to 40 and pass; without a time the reminder is
        // stored off even though it was asked for.
        assertFalse(service.saveMoment(Moment("bebas", " ${"b".repeat(40)} ", null, true)).reminder)
        // Moments keep the order they were saved in.
        assertEquals(listOf("dhuha", "kajian", "bebas"), service.moments().map { it.id })
        fun at(local: String) = LocalDateTime.parse(local).atZone(WorshipKit.jakarta).toInstant().toEpochMilli()
        // Maps the moment id in each pending reminder alarm to its trigger time.
        fun reminders() = WorshipKit.alarmsFor(MomentReminders.Receiver::class.java)
            .associate { shadowOf(it.operation).savedIntent.getStringExtra(MainActivity.MOMENT) to it.triggerAtMs }
        // Dhuha at 07:30 equals now, which is not strictly after it, so it moves to the 11th;
        // Kajian at 08:00 is still ahead today; Bebas has no alarm.
        assertEquals(mapOf("dhuha" to at("2025-03-11T07:30"), "kajian" to at("2025-03-10T08:00")), reminders())
        service.deleteMoment("kajian")
        // Deleting cancels that moment's alarm.
        assertEquals(setOf("dhuha"), reminders().keys)
        // An alarm firing for a deleted moment posts no notification.
        MomentReminders.Receiver().onReceive(ctx, Intent(ctx, MomentReminders.Receiver::class.java).putExtra(MainActivity.MOMENT, "kajian"))
        assertEquals(0, WorshipKit.notifications(MomentReminders.CHANNEL).size)
    }

    // saveSequence refuses bad ids, repetitions, activity titles, durations and empty days, and
    // stores nothing when it does.
    @Test fun sequenceValidationMessages() {
        val service = WorshipService(ctx)
        val slot = WorshipSlot(Prayer.SUBUH, ReadingSide.BEFORE)
        val ok = WorshipKit.reading("istighfar")
        fun save(vararg items: ReadingEntry) = message { service.saveSequence(slot, items.toList()) }
        // Two ids differing only in case count as the same id and are refused.
        assertEquals("Identitas bacaan tidak valid.", save(ok, ok.copy(entryId = ok.entryId.uppercase())))
        assertEquals("Identitas bacaan tidak valid.", save(ok.copy(entryId = "1-2-3-4-5")))
        assertEquals("Pengulangan harus antara 1 dan 2.147.483.647.", save(ok.copy(repetitions = 0)))
        assertEquals("Nama kegiatan harus 1–80 karakter.", save(activity(" ", ItemKind.CHECK)))
        assertEquals("Nama kegiatan harus 1–80 karakter.", save(activity("x".repeat(81), ItemKind.COUNT, 2)))
        assertEquals("Durasi harus 1–1.440 menit.", save(activity("Jalan", ItemKind.DURATION, 1_441)))
        assertEquals("Pilih minimal satu hari.", save(ok.copy(days = emptySet())))
        // A check item with 2 repetitions fails a plain require, so Kotlin's default message comes
        // through.
        assertEquals("Failed requirement.", save(activity("Cek", ItemKind.CHECK).copy(repetitions = 2)))
        // None of the refused saves stored anything.
        assertEquals(emptyList<ReadingEntry>(), service.sequence(slot))
        // The limits themselves pass: 1,440 minutes on Friday only.
        val items = listOf(ok, activity("Jalan", ItemKind.DURATION, 1_440).copy(days = setOf(DayOfWeek.FRIDAY)))
        // A null message means the save threw nothing.
        assertNull(save(*items.toTypedArray()))
        assertEquals(items, service.sequence(slot))
    }

    // One of Arabic and Latin stays on and the font scale stays within 0.75–2; the reader's
    // steps clamp at 2 and its refused toggle leaves the display as it was.
    @Test fun displayValidation() {
        val service = WorshipService(ctx)
        assertEquals("Minimal Arab atau Latin harus tetap aktif.", message { service.saveDisplayPreferences(ReadingDisplay(arabic = false, latin = false)) })
        // NaN fails every comparison, so it is refused like the values outside the range.
        listOf(0.7f, 2.1f, Float.NaN).forEach {
            assertEquals("Ukuran huruf di luar batas.", message { service.saveDisplayPreferences(ReadingDisplay(fontScale = it)) })
        }
        // After the refusals the defaults are unchanged.
        assertEquals(ReadingDisplay(), service.displayPreferences())
        val slot = MomentSlot("m")
        val date = LocalDate.of(2025, 3, 10)
        // The reader needs a saved sequence and a started session.
        service.saveSequence(slot, listOf(WorshipKit.reading("istighfar")))
        service.startSession(slot, date)
        val reader = ReaderState(service, slot, date)
        // toggle flips the flag, here turning Arabic off.
        reader.toggle(arabic = true)
        assertEquals("Minimal Arab atau Latin harus tetap aktif.", message { reader.toggle(latin = true) })
        // Twelve steps up stop at 2.
        repeat(12) { reader.resize(1) }
        assertEquals(ReadingDisplay(arabic = false, fontScale = 2f), reader.display)
        // The reader's display is saved through the service.
        assertEquals(reader.display, service.displayPreferences())
    }

    // The editor's draft rules: targets of at least 1, clamped steps, at least one day, moves
    // inside the list, a draft kept across a snapshot, copying only what is saved.
    @Test fun sequenceEditorRules() {
        val service = WorshipService(ctx)
        val catalog = ReadingCatalog.load(ctx)
        val subuh = WorshipSlot(Prayer.SUBUH, ReadingSide.AFTER)
        val isya = WorshipSlot(Prayer.ISYA, ReadingSide.AFTER)
        val editor = SequenceEditor(service, catalog).apply { open(subuh) }
        // A freshly opened slot with nothing saved cannot be copied yet.
        assertEquals("Simpan perubahan sebelum menyalin.", message { editor.copyTo(isya) })
        // The filter keeps catalog order, Istighfar then Tasbih, and catalog.first() adds
        // Istighfar again.
        catalog.filter { it.entry.contentId in setOf("istighfar", "tasbih") }.forEach(editor::add)
        editor.add(catalog.first())
        // The repeated reading gets its own entry id, so three items have three ids.
        assertEquals(3, editor.items.map { it.entryId }.toSet().size)
        assertEquals("Simpan perubahan sebelum menyalin.", message { editor.copyTo(isya) })
        assertEquals("Isi angka bulat 1–2.147.483.647.", message { editor.setTarget(0, 0) })
        // Targets: -5 from item 0 stops at 1, +1 on Int.MAX_VALUE stays there, and item 2 keeps
        // its catalog target of 3.
        editor.adjust(0, -5)
        editor.setTarget(1, Int.MAX_VALUE)
        editor.adjust(1, 1)
        assertEquals(listOf(1, Int.MAX_VALUE, 3), editor.items.map { it.repetitions })
        assertEquals("Pilih minimal satu hari.", message { editor.setDays(0, emptySet()) })
        // Index 3 is outside the three items, so this move leaves the list as it was.
        editor.move(2, 3)
        // Moving Tasbih from 1 to 0 gives Tasbih, Istighfar, Istighfar.
        editor.move(1, 0)
        assertEquals(listOf("Tasbih", "Istighfar", "Istighfar"), editor.items.map { it.title })
        // A snapshot keeps the unsaved items and the dirty flag.
        val restored = SequenceEditor(service, catalog).apply { restore(editor.snapshot()) }
        assertEquals(editor.items, restored.items)
        assertTrue(restored.dirty)
        editor.save()
        // Once saved, the draft can be copied to Isya.
        editor.copyTo(isya)
        assertEquals(editor.items.map { it.title }, service.sequence(isya).map { it.title })
        editor.open(WorshipSlot(Prayer.ASAR, ReadingSide.BEFORE))
        // Copying from Subuh fills the draft with new entry ids that Subuh does not use and leaves
        // it unsaved.
        editor.copyFrom(subuh)
        assertTrue(editor.dirty)
        assertTrue(editor.items.none { c -> service.sequence(subuh).any { it.entryId == c.entryId } })
        // Discarding returns to Asar's saved sequence, which is empty.
        editor.discard()
        assertEquals(emptyList<ReadingEntry>(), editor.items)
    }

    // Sessions need today's items; counts cap at the target; next on the last step completes;
    // timers run only on unfinished durations, pause keeps what is left, and only the alarm whose
    // endsAt matches the running timer completes it.
    @Test fun readerProgressAndTimers() {
        val slot = MomentSlot("m")
        val date = LocalDate.of(2025, 3, 10)
        val service = service(1_000_000)
        assertEquals("Atur bacaan terlebih dahulu.", message { service.startSession(slot, date) })
        // 10 March 2025 is a Monday, so an item set for Tuesday leaves nothing for today.
        service.saveSequence(slot, listOf(activity("Jalan", ItemKind.DURATION, 5).copy(days = setOf(DayOfWeek.TUESDAY))))
        assertEquals("Tidak ada bacaan atau kegiatan untuk hari ini.", message { service.startSession(slot, date) })
        service.saveSequence(slot, listOf(WorshipKit.reading("istighfar"), activity("Jalan", ItemKind.DURATION, 5)))
        service.startSession(slot, date)
        // Four increments leave Istighfar at its target, 3, as the later counts show.
        repeat(4) { service.increment(slot, date) }
        // The current item is still Istighfar, not a duration.
        assertEquals("Timer hanya untuk kegiatan durasi yang belum selesai.", message { service.startTimer(slot, date) })
        // previous at index 0 stays at 0.
        assertEquals(0, service.previous(slot, date).index)
        service.next(slot, date)
        // Five minutes is 300,000 ms, ending at 1,000,000 + 300,000 = 1,300,000.
        assertEquals(TimerState(1, 300_000, 1_300_000), service.startTimer(slot, date).timer)
        // Starting again at 1,050,000 returns the running timer unchanged.
        assertEquals(TimerState(1, 300_000, 1_300_000), service(1_050_000).startTimer(slot, date).timer)
        assertEquals(1_300_000, WorshipKit.alarmsFor(ActivityTimerAlarm.Receiver::class.java).single().triggerAtMs)
        // Pausing at 1,100,000 keeps 300,000 − 100,000 = 200,000 ms, clears the end and cancels
        // the alarm.
        assertEquals(TimerState(1, 200_000, null), service(1_100_000).pauseTimer(slot, date).timer)
        assertTrue(WorshipKit.alarmsFor(ActivityTimerAlarm.Receiver::class.java).isEmpty())
        // A paused timer has no end, so the old alarm time completes nothing.
        assertFalse(service.endTimer(slot, date, 1_300_000))
        // Resuming at 1,200,000 ends at 1,200,000 + 200,000 = 1,400,000.
        assertEquals(TimerState(1, 200_000, 1_400_000), service(1_200_000).startTimer(slot, date).timer)
        // Only the alarm time matching the current end completes the timer.
        assertFalse(service.endTimer(slot, date, 1_300_000))
        assertTrue(service.endTimer(slot, date, 1_400_000))
        // The finished duration counts as its 5 minutes and the timer is cleared.
        assertEquals(listOf(3, 5), service.session(slot, date)!!.counts)
        assertNull(service.session(slot, date)!!.timer)
        assertTrue(service.next(slot, date).complete)
        // Increments after completion change no count.
        assertEquals(listOf(3, 5), service.increment(slot, date).counts)
    }

    // A crafted catalog: schema and collection checked, a null count is a target of 1, a count
    // outside 1–999, blank text, duplicate ids, no entries or a version below 1 are refused.
    @Test fun catalogParsingAndRejections() {
        var apk = 0
        // Each call writes its JSON into a numbered APK and loads the catalog from it; runCatching
        // turns refusals into failed Results.
        fun load(vararg entries: JSONObject, schema: Int = 1, collection: String = "sholat.core-id") = runCatching {
            val path = File(ctx.cacheDir, "catalog-${apk++}.apk")
            ZipOutputStream(path.outputStream()).use {
                it.putNextEntry(ZipEntry("assets/collections/core-id.v1.json"))
                it.write(JSONObject().put("schemaVersion", schema).put("collectionId", collection)
                    .put("entries", JSONArray(entries.toList())).toString().toByteArray())
            }
            val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, path.path)
            ReadingCatalog.load(object : ContextWrapper(ctx) { override fun getAssets() = assets })
        }
        fun entry(id: String, count: Int?, title: String = "Tasbih", version: Int = 1) = JSONObject()
            .put("id", id).put("version", version).put("title", title).put("arabic", "سُبْحَانَ اللّٰهِ")
            .put("latin", "Subḥānallāh").put("translation", "Mahasuci Allah.").put("reference", "HR. Muslim")
            .put("categories", JSONArray(listOf("after", "after")))
            .put("sourceRepetition", JSONObject().put("count", count ?: JSONObject.NULL).put("occasion", "Sesudah sholat"))
        // 999 is the top allowed count.
        val items = load(entry("a", null), entry("b", 999)).getOrThrow()
        // A null source count becomes a target of 1, while sourceCount keeps the null.
        assertEquals(listOf(1, 999), items.map { it.entry.repetitions })
        assertEquals(listOf(null, 999), items.map { it.sourceCount })
        assertEquals(setOf("after"), items[0].categories)
        assertEquals("Sesudah sholat", items[0].sourceOccasion)
        fun refused(result: Result<*>) = result.exceptionOrNull()?.message
        assertEquals("Format koleksi belum didukung. Perbarui aplikasi.", refused(load(entry("a", 1), schema = 2)))
        assertEquals("Format koleksi belum didukung. Perbarui aplikasi.", refused(load(entry("a", 1), collection = "lain")))
        // Counts of 0 and 1,000 fall just outside 1–999.
        listOf(0, 1_000).forEach { assertEquals("Jumlah rujukan koleksi tidak valid.", refused(load(entry("a", it)))) }
        assertEquals("Bacaan koleksi belum lengkap. Perbarui aplikasi.", refused(load(entry("a", 1, title = " "))))
        // Duplicate ids, no entries and version 0 all give the same message.
        listOf(load(entry("a", 1), entry("a", 2)), load(), load(entry("a", 1, version = 0))).forEach {
            assertEquals("Koleksi bacaan tidak valid. Perbarui aplikasi.", refused(it))
        }
    }

    // Applying recommendations needs a choice of known readings and leaves nothing on refusal;
    // skipping marks them done; applying appends only readings the slot lacks.
    @Test fun recommendationsValidation() {
        val service = WorshipService(ctx)
        val slot = WorshipSlot(Prayer.MAGHRIB, ReadingSide.AFTER)
        assertEquals("Pilih minimal satu bacaan atau lewati.", message { service.applyRecommendations(slot, emptyList()) })
        // Tasbih is known, but the whole choice is refused because one id is not.
        assertEquals("Bacaan tidak tersedia dalam koleksi.", message { service.applyRecommendations(slot, listOf("tasbih", "tidak-ada")) })
        assertFalse(service.recommendationsDismissed())
        // Neither refusal stored anything.
        assertEquals(emptyList<ReadingEntry>(), service.sequence(slot))
        service.skipRecommendations()
        assertTrue(service.recommendationsDismissed())
        // The repeated Istighfar is added only once.
        service.applyRecommendations(slot, listOf("istighfar", "istighfar", "tasbih"))
        // Tasbih is already there, so only Tahmid is appended.
        service.applyRecommendations(slot, listOf("tasbih", "tahmid"))
        assertEquals(listOf("istighfar", "tasbih", "tahmid"), service.sequence(slot).map { it.contentId })
    }
}
