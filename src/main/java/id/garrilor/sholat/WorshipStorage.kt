/*
 * Keeps the app's settings and reading data as key/value rows in SQLite, one namespace per owner,
 * and tracks sync of account changes to a server. On first use, legacy shared preferences are
 * copied into the guest namespace, with a metadata flag so the copy runs once. Values are
 * JSON-encoded, and long strings are split into chunk rows. For account owners, Editor.commit also
 * turns certain edits into sync drafts. Drafts then move to the outbox in prepareUpload and end as
 * a confirmed revision in sync_head through recordUploadApplied, applyResolution or
 * acceptRemoteSnapshot.
 */
package id.garrilor.sholat

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class WorshipStorage(context: Context, private val owner: WorshipOwner) {
    /**
     * One helper is shared by all instances, keyed on the application context, so every owner's
     * storage uses the same database file.
     */
    private val helper = Database.get(context.applicationContext)
    /**
     * Encoding issuer, subject and generation as a JSON array keeps the three parts apart even if
     * one contains a separator, and a new generation gets its own empty namespace.
     */
    private val namespace = when (owner) { WorshipOwner.Guest -> "guest"; is WorshipOwner.Account -> JSONArray(listOf(owner.issuer, owner.subject, owner.generation)).toString() }
    private val legacy = context.getSharedPreferences("worship", Context.MODE_PRIVATE)
    /**
     * The copy and the metadata flag are written in one transaction, so a failure leaves neither.
     * Legacy values always go to guest, whichever owner opens the storage first, though scope
     * still sends device-wide keys to "device".
     */
    init { transaction { val done = helper.writableDatabase.rawQuery("SELECT value FROM metadata WHERE key='legacy_migrated'", null).use { it.moveToFirst() }; if (!done) { legacy.all.forEach { (k, v) -> if (v != null) put(k, v, "guest") }; helper.writableDatabase.execSQL("INSERT INTO metadata(key,value) VALUES('legacy_migrated','1')") } }
        // Clearing the old preferences happens after the transaction. If that clear fails,
        // construction throws, and a later construction finds the flag set and only retries the
        // clear.
        if (legacy.all.isNotEmpty() && !legacy.edit().clear().commit()) error("Migrasi belum dapat diselesaikan.") }

    // Some keys are shared by every owner on the device.
    private fun scope(key: String, dataScope: String = namespace): String = if (key in setOf("keep_screen_on", "recommendations_dismissed")) "device" else dataScope
    /**
     * The stored text is parsed as JSON: a quoted string gives a String, true/false gives a
     * Boolean, a number gives a Number, and an object is a chunk marker such as {"chunks":3}.
     */
    private fun get(key: String): Any? {
        val raw = helper.readableDatabase.rawQuery("SELECT value FROM worship_value WHERE namespace=? AND key=?", arrayOf(scope(key), key)).use { if (it.moveToFirst()) JSONTokener(it.getString(0)).nextValue() else null } ?: return null
        // put always quotes strings, so a string that looks like JSON still reads back as a
        // String, and only chunk markers parse as a JSONObject.
        if (raw !is JSONObject) return raw
        val chunks = raw.getInt("chunks"); val out = ByteArrayOutputStream(); var expected = 0
        // Parts must come back numbered 0, 1, 2… with no gap, or the check throws.
        helper.readableDatabase.rawQuery("SELECT part,value FROM worship_chunk WHERE namespace=? AND key=? ORDER BY part", arrayOf(scope(key), key)).use { chunk ->
            while (chunk.moveToNext()) { check(chunk.getInt(0) == expected++) { "Data bacaan tidak lengkap." }; out.write(chunk.getBlob(1)) }
        }
        // A marker of {"chunks":3} with only parts 0 and 1 present fails here.
        check(expected == chunks) { "Data bacaan tidak lengkap." }
        // Bytes are joined before decoding, because a 64,000-byte cut can fall inside a multi-byte
        // UTF-8 character.
        return out.toString(Charsets.UTF_8.name())
    }
    /**
     * The key must hold a string or nothing, or the cast fails. getBoolean has the same rule for
     * booleans.
     */
    fun getString(key: String, defaultValue: String?): String? = get(key) as String? ?: defaultValue
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = get(key) as Boolean? ?: defaultValue
    /**
     * A stored number may parse as an integer or a double, so any Number is accepted. A non-number
     * gives the default.
     */
    fun getFloat(key: String, defaultValue: Float): Float = (get(key) as? Number)?.toFloat() ?: defaultValue

    fun edit(): Editor = Editor()

    /**
     * Edits are buffered until commit. The linked map keeps insertion order, and a later put on
     * the same key overwrites the earlier one.
     */
    inner class Editor {
        private val updates = linkedMapOf<String, Any>()
        fun putString(key: String, value: String): Editor { updates[key] = value; return this }
        fun putBoolean(key: String, value: Boolean): Editor { updates[key] = value; return this }
        fun putFloat(key: String, value: Float): Editor { updates[key] = value; return this }
        // All writes and drafts share one transaction. A failed require throws, the whole commit
        // rolls back, and no partial draft remains. When commit returns, it is always true.
        fun commit(): Boolean = transaction {
            updates.forEach { (key, value) -> put(key, value) }
            if (owner is WorshipOwner.Account) {
                // For an account, this check runs after the puts, so a rejected key undoes every
                // buffered update.
                require(updates.keys.none { it == "moments" || it.startsWith("sequence_moment_") }) { "Momen belum dapat disimpan ke akun." }
                val sequences = updates.keys.filter { it.startsWith("sequence_") }
                for (storageKey in sequences) {
                    // The value just written is read back inside the same transaction, so the
                    // draft reflects this commit.
                    val raw = getString(storageKey, "[]")!!; val entries = JSONArray(raw); val next = JSONArray()
                    // Each entry must be a reading entry selected for all seven days, or the
                    // commit is rejected.
                    for (i in 0 until entries.length()) { val entry = ReadingEntryJson.decode(entries.getJSONObject(i)); require(entry.kind == ItemKind.READING && entry.days.size == DayOfWeek.entries.size) { "Kegiatan dan pilihan hari belum dapat disimpan ke akun." }; next.put(JSONObject().put("entryId", entry.entryId).put("contentId", entry.contentId).put("contentVersion", entry.contentVersion.toString()).put("repeatCount", entry.repetitions)) }
                    // "sequence_ZUHUR_MONDAY" becomes the draft key "dzuhur.monday". Only the
                    // first two parts after the prefix are used.
                    val parts = storageKey.removePrefix("sequence_").split('_'); val slot = when (parts[0]) { "SUBUH" -> "subuh"; "ZUHUR" -> "dzuhur"; "ASAR" -> "ashar"; "MAGHRIB" -> "maghrib"; "ISYA" -> "isya"; else -> error("Waktu sholat tidak dikenali.") }; val day = parts[1].lowercase(); draft("$slot.$day", JSONObject().put("entries", next).toString())
                }
                // The whole preferences document is rebuilt from current values whenever any one
                // of the four keys changes. Absent keys default to shown and scale 1.0.
                if (updates.keys.any { it in setOf("arabic", "latin", "translation", "font_scale") }) draft("preferences", JSONObject().put("showArabic", getBoolean("arabic", true)).put("showLatin", getBoolean("latin", true)).put("showTranslation", getBoolean("translation", true)).put("fontScale", getFloat("font_scale", 1.0f).toDouble()).toString())
            }
        }.let { true }
    }
    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls back.
     * Otherwise block's value is returned after commit.
     */
    fun <T> transaction(block: () -> T): T { val db = helper.writableDatabase; db.beginTransaction(); try { val value = block(); db.setTransactionSuccessful(); return value } finally { db.endTransaction() } }
    /**
     * dataScope only overrides the owner namespace. scope still forces device-wide keys to
     * "device".
     */
    private fun put(key: String, value: Any, dataScope: String = namespace) {
        val storedScope = scope(key, dataScope); val db = helper.writableDatabase
        // Old parts are dropped first, so a value that shrinks or stops being chunked leaves no
        // stale parts for get to join.
        db.delete("worship_chunk", "namespace=? AND key=?", arrayOf(storedScope, key))
        // Large strings are split into parts in worship_chunk; the value row then only holds the part count.
        val bytes = (value as? String)?.toByteArray(Charsets.UTF_8); val encoded = if (bytes != null && bytes.size > 128_000) {
            // Only strings over 128,000 bytes are chunked. A 200,000-byte string gives parts 0–3
            // of 64,000, 64,000, 64,000 and 8,000 bytes, and the marker {"chunks":4}.
            var part = 0; var offset = 0
            while (offset < bytes.size) { val end = minOf(offset + 64_000, bytes.size)
                // insertOrThrow throws on failure, and the check also covers a -1 result.
                db.insertOrThrow("worship_chunk", null, ContentValues().apply { put("namespace", storedScope); put("key", key); put("part", part++); put("value", bytes.copyOfRange(offset, end)) }).also { check(it != -1L) }
                offset = end }
            JSONObject().put("chunks", part).toString()
        } else if (value is String) JSONObject.quote(value) else value.toString()
        // Replace keeps one row per namespace and key. Booleans and floats are stored via
        // toString, such as "true" or "1.5", which get parses back.
        db.insertWithOnConflict("worship_value", null, ContentValues().apply { put("namespace", storedScope); put("key", key); put("value", encoded) }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
    }
    /**
     * Drafts use the owner namespace directly, never the device scope. A second commit before
     * upload replaces the unsent draft for that document.
     */
    private fun draft(key: String, value: String) { helper.writableDatabase.insertWithOnConflict("sync_draft", null, ContentValues().apply { put("namespace", namespace); put("document_key", key); put("value", value) }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) } }

    /**
     * Only this owner's namespace is listed, so device-wide keys never appear. The prefix is
     * filtered in Kotlin, not SQL.
     */
    fun keys(prefix: String): List<String> = helper.readableDatabase.rawQuery("SELECT key FROM worship_value WHERE namespace=?", arrayOf(namespace)).use { cursor -> buildList { while (cursor.moveToNext()) cursor.getString(0).takeIf { it.startsWith(prefix) }?.let(::add) } }

    fun confirmedRevision(key: String): String? = helper.readableDatabase.rawQuery("SELECT revision FROM sync_head WHERE namespace=? AND document_key=?", arrayOf(namespace, key)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * UNION removes duplicates, so a document with both a draft and an outbox row is listed once.
     */
    fun pendingDocuments(): List<String> = helper.readableDatabase.rawQuery("SELECT document_key FROM sync_draft WHERE namespace=? UNION SELECT document_key FROM sync_outbox WHERE namespace=? ORDER BY document_key", arrayOf(namespace, namespace)).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    /**
     * This sum counts rows, so that same document counts 2 here but appears once in
     * pendingDocuments.
     */
    fun pendingChangeCount(): Int = helper.readableDatabase.rawQuery("SELECT (SELECT count(*) FROM sync_draft WHERE namespace=?) + (SELECT count(*) FROM sync_outbox WHERE namespace=?)", arrayOf(namespace, namespace)).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Both tables are cleared, so a chunked value leaves no parts behind.
     */
    fun remove(key: String) { helper.writableDatabase.delete("worship_chunk", "namespace=? AND key=?", arrayOf(scope(key), key)); helper.writableDatabase.delete("worship_value", "namespace=? AND key=?", arrayOf(scope(key), key)) }

    /**
     * Server values overwrite local ones only when no local draft is waiting. The outbox row is
     * always dropped and the revision recorded as confirmed.
     */
    fun applyResolution(document: WorshipSnapshot.Document) = transaction {
        val localChanges = helper.readableDatabase.rawQuery("SELECT 1 FROM sync_draft WHERE namespace=? AND document_key=?", arrayOf(namespace, document.key)).use { it.moveToFirst() }
        if (!localChanges) document.updates.forEach { (key, value) -> put(key, value) }
        helper.writableDatabase.delete("sync_outbox", "namespace=? AND document_key=?", arrayOf(namespace, document.key))
        helper.writableDatabase.insertWithOnConflict("sync_head", null, ContentValues().apply { put("namespace", namespace); put("document_key", document.key); put("revision", document.revision) }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
        // Setting snapshot_request to "" makes any snapshot read still in flight fail its check in
        // acceptRemoteSnapshot, since a blank id is refused.
        remove("upload_problem_${document.key}"); remove("resolution_${document.key}"); remove("resolution_changed_${document.key}"); put("snapshot_request", "")
    }

    /**
     * A fresh random id is stored, and only a response carrying this id is accepted. Any later
     * write to snapshot_request makes it stale.
     */
    fun beginSnapshotRead(): String = transaction { require(owner is WorshipOwner.Account); UUID.randomUUID().toString().also { put("snapshot_request", it) } }

    fun acceptRemoteSnapshot(requestId: String, raw: String, context: Context) = transaction {
        require(owner is WorshipOwner.Account)
        // An id that is blank, or that was replaced since the read began, rejects the whole
        // response.
        require(requestId.isNotBlank() && getString("snapshot_request", null) == requestId) { "Respons sinkronisasi sudah kedaluwarsa." }
        val snapshot = WorshipSnapshot(context, raw, owner.generation)
        for (document in snapshot.documents) {
            // Reconciling first lets an outbox row it deletes stop blocking this document in the
            // count below.
            reconcileResolvedCandidate(document)
            val pendingCount = helper.readableDatabase.rawQuery(
                "SELECT (SELECT count(*) FROM sync_draft WHERE namespace=? AND document_key=?) + " +
                    "(SELECT count(*) FROM sync_outbox WHERE namespace=? AND document_key=?)",
                arrayOf(namespace, document.key, namespace, document.key),
            ).use { cursor -> cursor.moveToFirst(); cursor.getInt(0) }
            // Documents with a pending draft or outbox row keep their local values, and their
            // confirmed revision does not move.
            if (pendingCount == 0) {
                document.updates.forEach { (key, value) -> put(key, value) }
                helper.writableDatabase.insertWithOnConflict(
                    "sync_head",
                    null,
                    ContentValues().apply {
                        put("namespace", namespace)
                        put("document_key", document.key)
                        put("revision", document.revision)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                ).also { check(it != -1L) }
            }
        }
        // Large snapshots are stored in chunks by put.
        put("remote_snapshot", raw)
        put("snapshot_request", "")
    }

    /**
     * An outbox row is dropped only if its recorded upload failed with REVISION_CONFLICT and the
     * snapshot's candidate list lacks the recorded candidate. No resolution may be stored, and the
     * row must still carry the same operation id.
     */
    private fun reconcileResolvedCandidate(document: WorshipSnapshot.Document) {
        // runCatching turns unparseable problem text into null, so it is ignored rather than
        // thrown. The inner return leaves the function when no problem is stored.
        val problem = runCatching { val uploadProblem = getString("upload_problem_${document.key}", null) ?: return; JSONObject(uploadProblem) }.getOrNull() ?: return
        val error = problem.optJSONObject("error")
        if (error?.optString("code") != "REVISION_CONFLICT") return
        val candidateRef = problem.optString("candidateId").takeIf(String::isNotBlank) ?: return
        val operationId = problem.optString("operationId").takeIf(String::isNotBlank) ?: return
        if (candidateRef in document.candidateIds || getString("resolution_${document.key}", null) != null) return
        // Zero deleted rows means the outbox now holds a different operation, so the problem
        // markers stay.
        if (helper.writableDatabase.delete(
                "sync_outbox",
                "namespace=? AND document_key=? AND operation_id=?",
                arrayOf(namespace, document.key, operationId),
            ) == 0
        ) return
        remove("upload_problem_${document.key}")
        remove("resolution_changed_${document.key}")
    }

    /**
     * An existing outbox row is returned unchanged, so a retry reuses the same operation id.
     * Otherwise the draft moves into the outbox under a new id. With no draft, the result is null.
     */
    fun prepareUpload(key: String, initialBaseRevision: String): WorshipUpload? = transaction {
        var baseRevision = initialBaseRevision; require(owner is WorshipOwner.Account) { "Masuk terlebih dahulu untuk sinkronisasi." }; require(baseRevision.isNotBlank())
        helper.readableDatabase.rawQuery("SELECT operation_id,base_revision,value FROM sync_outbox WHERE namespace=? AND document_key=?", arrayOf(namespace, key)).use {
            if (it.moveToFirst()) return@transaction WorshipUpload(it.getString(0), key, it.getString(1), it.getString(2))
        }
        val value = helper.readableDatabase.rawQuery("SELECT value FROM sync_draft WHERE namespace=? AND document_key=?", arrayOf(namespace, key)).use { if (it.moveToFirst()) it.getString(0) else null } ?: return@transaction null
        // A confirmed revision in sync_head takes precedence over the caller's initial base
        // revision.
        helper.readableDatabase.rawQuery("SELECT revision FROM sync_head WHERE namespace=? AND document_key=?", arrayOf(namespace, key)).use { if (it.moveToFirst()) baseRevision = it.getString(0) }
        val upload = WorshipUpload(UUID.randomUUID().toString(), key, baseRevision, value)
        // The outbox key is namespace plus document, which is why an existing row was checked
        // first.
        helper.writableDatabase.execSQL("INSERT INTO sync_outbox(namespace,document_key,operation_id,base_revision,value) VALUES(?,?,?,?,?)", arrayOf(namespace, key, upload.operationId, baseRevision, value))
        helper.writableDatabase.delete("sync_draft", "namespace=? AND document_key=?", arrayOf(namespace, key)); upload
    }

    /**
     * An operation id no longer in the outbox, for example already recorded or removed by
     * reconciliation, returns false and changes nothing.
     */
    fun recordUploadApplied(operationId: String, revision: String): Boolean = transaction {
        require(revision.isNotBlank())
        val key = helper.readableDatabase.rawQuery("SELECT document_key FROM sync_outbox WHERE namespace=? AND operation_id=?", arrayOf(namespace, operationId)).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: return@transaction false
        helper.writableDatabase.insertWithOnConflict("sync_head", null, ContentValues().apply { put("namespace", namespace); put("document_key", key); put("revision", revision) }, SQLiteDatabase.CONFLICT_REPLACE).also { check(it != -1L) }
        put("snapshot_request", "")
        helper.writableDatabase.delete("sync_outbox", "namespace=? AND operation_id=?", arrayOf(namespace, operationId)); true
    }

    /**
     * Version 2: onCreate builds all six tables, and upgrading from 1 only adds worship_chunk.
     */
    private class Database private constructor(context: Context) : SQLiteOpenHelper(context, "worship.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) { db.execSQL("CREATE TABLE worship_value(namespace TEXT NOT NULL,key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(namespace,key))"); db.execSQL("CREATE TABLE sync_draft(namespace TEXT NOT NULL,document_key TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(namespace,document_key))"); db.execSQL("CREATE TABLE sync_outbox(namespace TEXT NOT NULL,document_key TEXT NOT NULL,operation_id TEXT NOT NULL,base_revision TEXT NOT NULL,value TEXT NOT NULL,PRIMARY KEY(namespace,document_key),UNIQUE(namespace,operation_id))"); db.execSQL("CREATE TABLE sync_head(namespace TEXT NOT NULL,document_key TEXT NOT NULL,revision TEXT NOT NULL,PRIMARY KEY(namespace,document_key))"); db.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY,value TEXT NOT NULL)"); db.execSQL("CREATE TABLE worship_chunk(namespace TEXT NOT NULL,key TEXT NOT NULL,part INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(namespace,key,part))") }
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) { if (old < 2) db.execSQL("CREATE TABLE worship_chunk(namespace TEXT NOT NULL,key TEXT NOT NULL,part INTEGER NOT NULL,value BLOB NOT NULL,PRIMARY KEY(namespace,key,part))") }
        companion object {
            private var app: Context? = null; private var database: Database? = null
            /**
             * Synchronized so concurrent callers share one helper. A different context closes the
             * previous helper before a new one opens.
             */
            @Synchronized fun get(context: Context): Database { if (app != context) { database?.close(); database = Database(context); app = context }; return requireNotNull(database) }
        }
    }
}
