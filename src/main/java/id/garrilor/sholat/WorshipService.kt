/*
 * Keeps one account's worship data in WorshipStorage: reading sequences per slot, user-defined
 * moments, per-day reading sessions with counters and timers, display preferences, and sync
 * bookkeeping such as the remote snapshot, pending conflict resolutions and uploads. Most reads
 * and writes run inside storage.transaction, and every edit is committed and checked, so a failed
 * write throws. Session actions load the stored session, derive a copy and write it back through
 * saveSession, which also resyncs the activity timer alarm. For conflicts, acceptRemoteSnapshot
 * stores a snapshot, chooseConflictVersion checks a choice against it and records a pending
 * resolution, and recordResolutionApplied or recordResolutionChanged then closes that resolution.
 */
package id.garrilor.sholat

import android.content.Context
import java.time.Clock
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Local store for reading sequences, sessions, moments and sync state. */
class WorshipService(
    private val context: Context,
    owner: WorshipOwner = WorshipAccount(context).owner() ?: WorshipOwner.Guest,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Storage is scoped to the owner from the constructor, which falls back to Guest when the
     * account has no owner; the timer alarm is resynced on every session save and cancelled when a
     * moment is deleted.
     */
    private val storage = WorshipStorage(context, owner); private val timers = ActivityTimerAlarm(context)
    /**
     * Reminders read the injected clock and are resynced only after moment writes, outside their
     * transaction.
     */
    private val reminders = MomentReminders(context, clock)

    fun now(): Long = clock.millis()

    /**
     * Ids are deduplicated first, and any id missing from the catalog throws before anything is
     * written. Only entries whose contentId is not already in the slot are appended, in the given
     * order, so applying the same ids twice changes nothing. The same commit marks recommendations
     * as dismissed.
     */
    fun applyRecommendations(slot: WorshipSlot, contentIds: List<String>) = storage.transaction {
        require(contentIds.isNotEmpty()) { "Pilih minimal satu bacaan atau lewati." }
        val catalog = ReadingCatalog.load(context).associateBy { it.entry.contentId }
        val selected = contentIds.distinct().map {
            requireNotNull(catalog[it]) { "Bacaan tidak tersedia dalam koleksi." }.entry
        }
        val current = sequence(slot)
        val updated = current + selected.filter { recommended ->
            current.none { it.contentId == recommended.contentId }
        }
        check(storage.edit()
            .putString("sequence_${slot.storageKey}", encode(updated).toString())
            .putBoolean("recommendations_dismissed", true)
            .commit()
        ) { "Pilihan belum dapat disimpan." }
    }

    fun recommendationsDismissed(): Boolean = storage.getBoolean("recommendations_dismissed", false)

    /**
     * Records the same dismissed flag as applyRecommendations without changing any sequence.
     */
    fun skipRecommendations() = storage.transaction { check(storage.edit()
        .putBoolean("recommendations_dismissed", true)
        .commit()) }

    fun beginSnapshotRead(): String = storage.beginSnapshotRead()

    /**
     * Legacy sessions are frozen before the snapshot is accepted, so they keep the display
     * settings that were in force until now.
     */
    fun acceptRemoteSnapshot(requestId: String, raw: String) = storage.transaction {
        freezeLegacySessionDisplays()
        storage.acceptRemoteSnapshot(requestId, raw, context)
    }

    /**
     * Each session that has no "display" object gets the current display preferences written into
     * it. Callers run this before preferences can change, so old sessions keep the look they had.
     * Sessions that already carry a display are skipped.
     */
    private fun freezeLegacySessionDisplays() {
        storage.keys("session_").forEach { key ->
            val json = JSONObject(storage.getString(key, null)!!)
            if (json.has("display")) return@forEach
            check(storage.edit().putString(key, json.put("display", encodeDisplay(displayPreferences())).toString())
                .commit()) }
    }

    fun remoteSnapshot(): String? = storage.transaction { storage.getString("remote_snapshot", null) }

    /**
     * Calling this again while a resolution for the key is pending returns that resolution
     * unchanged and skips all validation. Otherwise the conflict ids must match the snapshot's
     * offered ids exactly, with no duplicates and no missing ids. The revision must also equal the
     * document's revision, and the chosen version must be the head version or one of the offered
     * conflicts.
     */
    fun chooseConflictVersion(key: String, revision: String, conflictIds: List<String>, chosenVersionId: String): WorshipResolution = storage.transaction {
        pendingResolution(key)?.let { return@transaction it }
        val root = JSONObject(requireNotNull(remoteSnapshot()))
        val document = if (key == "preferences") root.getJSONObject("preferences")
        else root.getJSONObject("collections").getJSONObject(key)
        // The offered set is built from the "id" of each entry in the document's conflicts array;
        // an empty set fails the require below.
        val offered = document.getJSONArray("conflicts").let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("id") } }.toSet()
        require(offered.isNotEmpty() && offered == conflictIds.toSet() && offered.size == conflictIds.size &&
            document.getString("revision") == revision) { "Versi berubah. Periksa pilihan terbaru." }
        require(chosenVersionId == document.getString("headVersionId") || chosenVersionId in offered)
        // A fresh random operationId is stored together with the request body, so a retried call
        // after this point returns the same operation through pendingResolution.
        val resolution = WorshipResolution(UUID.randomUUID().toString(), key, JSONObject()
            .put("baseRevision", revision).put("conflictIds", JSONArray(conflictIds))
            .put("chosenVersionId", chosenVersionId).toString())
        check(storage.edit().putString("resolution_$key", JSONObject().put("operationId", resolution.operationId)
            .put("body", resolution.bodyJson).toString()).commit())
        resolution
    }

    fun pendingResolution(key: String): WorshipResolution? = storage.transaction {
        storage.getString("resolution_$key", null)?.let { raw ->
            val json = JSONObject(raw); WorshipResolution(json.getString("operationId"), key, json.getString("body"))
        }
    }

    /**
     * Keys starting with resolution_changed_ share the resolution_ prefix, so they are filtered
     * out here; only pending resolutions are returned.
     */
    internal fun resolutions(): List<WorshipResolution> = storage.keys("resolution_").filterNot { it.startsWith("resolution_changed_") }
        .mapNotNull { pendingResolution(it.removePrefix("resolution_")) }

    /**
     * Proceeds only if the operation is still the one stored for its key. The server's document is
     * spliced into the stored snapshot and parsed through WorshipSnapshot, and the parsed entry
     * for this key is then applied. single throws unless exactly one document matches.
     */
    internal fun recordResolutionApplied(operation: WorshipResolution, document: JSONObject) = storage.transaction {
        check(pendingResolution(operation.documentKey) == operation)
        val root = JSONObject(requireNotNull(remoteSnapshot())); if (operation.documentKey == "preferences") root.put("preferences", document) else root.getJSONObject("collections").put(operation.documentKey, document)
        val snapshot = WorshipSnapshot(context, root.toString(), root.getString("generation")); val applied = snapshot.documents.single { it.key == operation.documentKey }
        freezeLegacySessionDisplays(); storage.applyResolution(applied)
    }

    /**
     * Keeps the raw response under resolution_changed_<key> and removes the pending resolution, so
     * a later chooseConflictVersion can create a new one.
     */
    internal fun recordResolutionChanged(operation: WorshipResolution, raw: String) = storage.transaction {
        check(pendingResolution(operation.documentKey) == operation)
        check(storage.edit().putString("resolution_changed_${operation.documentKey}", raw).commit())
        storage.remove("resolution_${operation.documentKey}")
    }

    /**
     * Returns an empty object when no sync runtime has been saved yet.
     */
    internal fun syncRuntime(): JSONObject = JSONObject(storage.getString("sync_runtime", "{}")!!)
    internal fun saveSyncRuntime(value: JSONObject) = check(storage.edit().putString("sync_runtime", value.toString()).commit())
    internal fun pendingDocuments(): List<String> = storage.pendingDocuments(); internal fun confirmedRevision(key: String): String? = storage.confirmedRevision(key)
    internal fun uploadProblem(key: String): String? = storage.transaction { storage.getString("upload_problem_$key", null) }
    internal fun recordUploadProblem(key: String, raw: String) = check(storage.edit().putString("upload_problem_$key", raw).putString("snapshot_request", "").commit())
    /**
     * Splices the document into a copy of the stored snapshot without saving it, and returns the
     * revision that WorshipSnapshot parses for this key. Invalid input throws rather than
     * returning.
     */
    internal fun validateRemoteDocument(key: String, document: JSONObject): String {
        val root = JSONObject(requireNotNull(remoteSnapshot())); if (key == "preferences") root.put("preferences", document) else root.getJSONObject("collections").put(key, document)
        return WorshipSnapshot(context, root.toString(), root.getString("generation")).documents.single { it.key == key }.revision }
    fun pendingChangeCount(): Int = storage.pendingChangeCount(); fun prepareUpload(documentKey: String, initialBaseRevision: String): WorshipUpload? = storage.prepareUpload(documentKey, initialBaseRevision)
    fun recordUploadApplied(operationId: String, revision: String): Boolean = storage.recordUploadApplied(operationId, revision)

    /**
     * Each prayer is paired with each reading side, in enum order, giving one slot per pair.
     */
    fun slots(): List<WorshipSlot> =
        Prayer.entries.flatMap { prayer -> ReadingSide.entries.map { side -> WorshipSlot(prayer, side) } }

    fun allSlots(): List<SequenceSlot> = slots() + moments().map { it.slot }

    fun label(slot: SequenceSlot): String = when (slot) {
        is WorshipSlot -> "${slot.side.title} ${slot.prayer.displayName}"
        is MomentSlot -> moment(slot.id)?.name ?: "Momen"
    }

    /**
     * Timed moments come first in ascending time, then untimed ones; equal times are ordered by
     * name. A blank stored time is read as no time.
     */
    fun moments(): List<Moment> = storage.transaction {
        val array = JSONArray(storage.getString("moments", "[]")!!)
        (0 until array.length()).map { array.getJSONObject(it) }
            .map {
                Moment(it.getString("id"), it.getString("name"),
                    it.optString("time").takeIf(String::isNotEmpty)?.let(LocalTime::parse),
                    it.getBoolean("reminder"))
            }
            .sortedWith(compareBy<Moment, LocalTime?>(nullsLast(naturalOrder())) { it.time }.thenBy { it.name })
    }

    fun moment(id: String): Moment? = moments().find { it.id == id }

    /**
     * Works as an upsert by id: the name is trimmed and must then be 1–40 characters. A reminder
     * is kept only when the moment has a time, so a reminder with no time is saved as off.
     */
    fun saveMoment(moment: Moment): Moment {
        val normalized = moment.copy(
            name = moment.name.trim(),
            reminder = moment.reminder && moment.time != null,
        )
        require(normalized.name.length in 1..40) { "Nama momen harus 1–40 karakter." }
        storage.transaction {
            saveMoments(moments().filterNot { it.id == normalized.id } + normalized)
        }
        reminders.sync()
        return normalized
    }

    /**
     * Deletes the moment's sequence and every session key ending in its storage key. The timer and
     * reminder are cancelled after the transaction.
     */
    fun deleteMoment(id: String) {
        val slot = MomentSlot(id)
        storage.transaction {
            saveMoments(moments().filterNot { it.id == id })
            storage.remove("sequence_${slot.storageKey}")
            storage.keys("session_").filter { it.endsWith("_${slot.storageKey}") }
                .forEach(storage::remove)
        }
        timers.cancel(slot)
        reminders.cancel(id)
    }

    private fun saveMoments(list: List<Moment>) = check(storage.edit().putString("moments", JSONArray(list.map {
        JSONObject().put("id", it.id).put("name", it.name).put("time", it.time?.toString())
            .put("reminder", it.reminder)
    }).toString()).commit()) { "Momen belum dapat disimpan." }

    /**
     * Decodes and then re-encodes the stored list, and writes it back only when the text differs.
     * Older or differently formatted data is therefore normalized on first read.
     */
    fun sequence(slot: SequenceSlot): List<ReadingEntry> = storage.transaction {
        val key = "sequence_${slot.storageKey}"
        val raw = storage.getString(key, "[]")!!
        val items = decode(JSONArray(raw))
        val encoded = encode(items).toString()
        if (raw != encoded) check(storage.edit().putString(key, encoded).commit())
        items
    }

    fun saveSequence(slot: SequenceSlot, items: List<ReadingEntry>) = storage.transaction {
        // Entry ids must be unique ignoring case and must round-trip through UUID.fromString.
        // Shortened forms that Java still parses, such as "1-1-1-1-1", fail because toString pads
        // them.
        require(items.map { it.entryId.lowercase(Locale.ROOT) }.toSet().size == items.size &&
            items.all { runCatching { UUID.fromString(it.entryId).toString().equals(it.entryId, true) }.getOrDefault(false) })
        { "Identitas bacaan tidak valid." }
        // Repetitions are positive Ints. A CHECK item must have exactly 1, and a DURATION item's
        // repetitions count minutes, 1 to 1440, as startTimer multiplies them by 60000 ms.
        require(items.all { it.repetitions > 0 }) { "Pengulangan harus antara 1 dan 2.147.483.647." }
        require(items.all { it.kind == ItemKind.READING || it.title.isNotBlank() && it.title.length <= 80 }) {
            "Nama kegiatan harus 1–80 karakter."
        }
        require(items.all { it.kind != ItemKind.CHECK || it.repetitions == 1 })
        require(items.all { it.kind != ItemKind.DURATION || it.repetitions in 1..1_440 }) {
            "Durasi harus 1–1.440 menit."
        }
        require(items.all { it.days.isNotEmpty() }) { "Pilih minimal satu hari." }
        check(storage.edit().putString("sequence_${slot.storageKey}", encode(items).toString()).commit()) {
            "Rangkaian belum dapat disimpan."
        }
    }

    fun copySequence(source: SequenceSlot, target: SequenceSlot) = storage.transaction {
        require(source != target)
        // Copies get new entry ids so that source and target never share ids, and the copy still
        // passes saveSequence validation.
        saveSequence(target, sequence(source).map { it.copy(entryId = UUID.randomUUID().toString()) })
    }

    fun displayPreferences(): ReadingDisplay = storage.transaction { ReadingDisplay(
        storage.getBoolean("arabic", true), storage.getBoolean("latin", true),
        storage.getBoolean("translation", true), storage.getFloat("font_scale", 1f),
    ) }

    /**
     * activeSlot and activeDate must be given together or both omitted. When given, that day's
     * session must already exist, and its display snapshot is replaced so the open session changes
     * at once.
     */
    fun saveDisplayPreferences(value: ReadingDisplay, activeSlot: SequenceSlot? = null,
                               activeDate: LocalDate? = null) = storage.transaction {
        require((activeSlot == null) == (activeDate == null))
        // Runs before the new values are committed, so legacy sessions capture the old
        // preferences.
        freezeLegacySessionDisplays()
        require(value.arabic || value.latin) { "Minimal Arab atau Latin harus tetap aktif." }
        require(value.fontScale.isFinite() && value.fontScale in 0.75f..2.0f) { "Ukuran huruf di luar batas." }
        check(storage.edit().putBoolean("arabic", value.arabic).putBoolean("latin", value.latin)
            .putBoolean("translation", value.translation).putFloat("font_scale", value.fontScale).commit())
        if (activeSlot != null && activeDate != null)
            saveSession(activeSlot, activeDate, requireNotNull(session(activeSlot, activeDate))
                .copy(display = value))
    }

    fun keepScreenOn(): Boolean = storage.getBoolean("keep_screen_on", true)
    fun setKeepScreenOn(enabled: Boolean) = storage.transaction { check(storage.edit().putBoolean("keep_screen_on", enabled).commit()) }
    private fun sessionKey(slot: SequenceSlot, date: LocalDate) = "session_${date}_${slot.storageKey}"

    /**
     * A missing display falls back to the current preferences, and blank revisions become null. A
     * timer with no endsAt is read as paused.
     */
    fun session(slot: SequenceSlot, date: LocalDate): ReadingSession? = storage.transaction {
        val raw = storage.getString(sessionKey(slot, date), null) ?: return@transaction null
        val json = JSONObject(raw); val countJson = json.getJSONArray("counts")
        val itemsJson = json.getJSONArray("items")
        val partial = ReadingSession(decode(itemsJson), (0 until countJson.length())
            .map(countJson::getInt), json.getInt("index"), json.getBoolean("complete"),
            json.optJSONObject("display")?.let(::decodeDisplay) ?: displayPreferences(),
            json.optString("collectionRevision").takeIf(String::isNotBlank),
            json.optString("preferencesRevision").takeIf(String::isNotBlank))
        val timerJson = json.optJSONObject("timer")
        val session = partial.copy(timer = timerJson?.let {
            TimerState(it.getInt("index"), it.getLong("remainingMs"),
                if (it.has("endsAt")) it.getLong("endsAt") else null)
        })
        // Rewrites sessions stored before the display snapshot or entry ids existed.
        if (!json.has("display") || (0 until itemsJson.length()).any { itemsJson.getJSONObject(it).has("entryId").not() }) saveSession(slot, date, session)
        session
    }

    /**
     * Without restart an existing session is returned as it is. Otherwise only entries scheduled
     * for the date's weekday are kept, all of them must be available, and every count starts at 0.
     * The collection revision is recorded only for WorshipSlot; moments get null.
     */
    fun startSession(
        slot: SequenceSlot,
        date: LocalDate,
        restart: Boolean = false,
    ): ReadingSession =
        storage.transaction {
            if (!restart) session(slot, date)?.let { return@transaction it }
            val fixed = sequence(slot)
            require(fixed.isNotEmpty()) { "Atur bacaan terlebih dahulu." }
            val items = fixed.filter { date.dayOfWeek in it.days }
            require(items.isNotEmpty()) { "Tidak ada bacaan atau kegiatan untuk hari ini." }
            require(items.all { it.available }) {
                "Ada bacaan yang belum tersedia di versi aplikasi ini. Perbarui aplikasi sebelum memulai rangkaian."
            }
            ReadingSession(
                items, items.map { 0 },
                display = displayPreferences(),
                collectionRevision = (slot as? WorshipSlot)?.let { storage.confirmedRevision(it.documentKey) },
                preferencesRevision = storage.confirmedRevision("preferences"),
            ).also {
                saveSession(slot, date, it)
            }
        }

    fun increment(slot: SequenceSlot, date: LocalDate): ReadingSession = storage.transaction {
        val session = requireNotNull(session(slot, date))
        if (session.complete) return@transaction session
        val counts = session.counts.toMutableList()
        val item = session.items[session.index]
        // The count is raised in Long and capped at repetitions, so it never passes the target and
        // cannot overflow: a count of 2147483647 plus 1 is capped back to 2147483647.
        counts[session.index] = (counts[session.index] + 1L).coerceAtMost(item.repetitions.toLong()).toInt()
        session.copy(counts = counts).also { saveSession(slot, date, it) }
    }

    /**
     * The current item's count is set to its target. A timer for this item is dropped, while a
     * timer belonging to another item is kept.
     */
    fun markFinished(slot: SequenceSlot, date: LocalDate): ReadingSession = storage.transaction {
        val session = requireNotNull(session(slot, date))
        if (session.complete) return@transaction session
        val counts = session.counts.toMutableList()
        counts[session.index] = session.items[session.index].repetitions
        session.copy(
            counts = counts,
            timer = session.timer?.takeIf { it.index != session.index },
        ).also { saveSession(slot, date, it) }
    }

    /**
     * On the last item only complete is set and the index stays put; otherwise the index moves
     * forward. Any running timer is paused either way.
     */
    fun next(slot: SequenceSlot, date: LocalDate): ReadingSession = storage.transaction { requireNotNull(session(slot, date))
        .let { if (it.index == it.items.lastIndex) it.copy(complete = true, timer = paused(it.timer)) else it.copy(index = it.index + 1, timer = paused(it.timer)) }
        .also { saveSession(slot, date, it) } }

    /**
     * The index stops at 0, and moving back always clears complete, so a finished session can be
     * reopened.
     */
    fun previous(slot: SequenceSlot, date: LocalDate): ReadingSession = storage.transaction { requireNotNull(session(slot, date))
        .let { it.copy(index = (it.index - 1).coerceAtLeast(0), complete = false, timer = paused(it.timer)) }
        .also { updated -> saveSession(slot, date, updated) } }

    fun startTimer(slot: SequenceSlot, date: LocalDate): ReadingSession = storage.transaction {
        val session = requireNotNull(session(slot, date))
        val item = session.items[session.index]
        require(!session.complete && item.kind == ItemKind.DURATION &&
            session.counts[session.index] < item.repetitions) { "Timer hanya untuk kegiatan durasi yang belum selesai." }
        // A timer that is already running is returned unchanged instead of being restarted.
        if (session.timer?.endsAt != null) return@transaction session
        // Remaining time is reused only when the paused timer belongs to the current item;
        // otherwise it uses the full duration. For 5 minutes that is 300000 ms, ending at now plus
        // 300000.
        val remaining = session.timer?.takeIf { it.index == session.index }?.remainingMs
            ?: item.repetitions * 60_000L
        session.copy(timer = TimerState(session.index, remaining, clock.millis() + remaining))
            .also { saveSession(slot, date, it) }
    }

    fun pauseTimer(slot: SequenceSlot, date: LocalDate): ReadingSession = storage.transaction {
        requireNotNull(session(slot, date)).let { it.copy(timer = paused(it.timer)) }
            .also { saveSession(slot, date, it) }
    }

    /**
     * The given endsAt must equal the stored one, so an alarm from a paused or restarted timer
     * does nothing. The finished item's count is set to its target, and the announcement runs
     * outside the transaction. Returns false when nothing was completed.
     */
    fun endTimer(slot: SequenceSlot, date: LocalDate, endsAt: Long): Boolean {
        val completed = storage.transaction {
            val session = session(slot, date) ?: return@transaction null
            val timer = session.timer ?: return@transaction null
            if (timer.endsAt != endsAt) return@transaction null
            val counts = session.counts.toMutableList()
            counts[timer.index] = session.items[timer.index].repetitions
            saveSession(slot, date, session.copy(counts = counts, timer = null))
            session.items[timer.index].title
        }
        if (completed == null) return false
        timers.announce(slot, date, completed)
        return true
    }

    /**
     * Keeps the time left until endsAt, with a floor of 0, and clears endsAt. For example, endsAt
     * 1000000 at now 940000 leaves 60000 ms. A timer that is already paused or null is returned as
     * it is.
     */
    private fun paused(timer: TimerState?): TimerState? = timer?.endsAt?.let {
        timer.copy(remainingMs = (it - clock.millis()).coerceAtLeast(0), endsAt = null)
    } ?: timer

    /**
     * Writes the whole session, including its display snapshot and timer, and then passes the
     * saved state and slot label to the timer alarm.
     */
    private fun saveSession(slot: SequenceSlot, date: LocalDate, session: ReadingSession) = check(storage.edit().putString(sessionKey(slot, date), JSONObject()
        .put("items", encode(session.items)).put("counts", JSONArray(session.counts))
        .put("index", session.index).put("complete", session.complete)
        .put("display", encodeDisplay(session.display))
        .put("collectionRevision", session.collectionRevision)
        .put("preferencesRevision", session.preferencesRevision)
        .put("timer", session.timer?.let { JSONObject().put("index", it.index)
            .put("remainingMs", it.remainingMs).put("endsAt", it.endsAt) }).toString()).commit())
        { "Progres belum dapat disimpan." }.also { timers.sync(slot, date, session, label(slot)) }

    /**
     * fontScale is stored as a double and read back with getDouble and toFloat.
     */
    private fun encodeDisplay(value: ReadingDisplay) = JSONObject()
        .put("arabic", value.arabic).put("latin", value.latin)
        .put("translation", value.translation).put("fontScale", value.fontScale.toDouble())
    private fun decodeDisplay(value: JSONObject) = ReadingDisplay(
        value.getBoolean("arabic"), value.getBoolean("latin"),
        value.getBoolean("translation"), value.getDouble("fontScale").toFloat(),
    )

    private fun encode(items: List<ReadingEntry>) = JSONArray(items.map { ReadingEntryJson.encode(it) })
    private fun decode(array: JSONArray) = (0 until array.length()).map {
        ReadingEntryJson.decode(array.getJSONObject(it))
    }
}
