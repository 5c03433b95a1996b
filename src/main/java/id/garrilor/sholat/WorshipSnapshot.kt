/*
 * Checks a JSON account snapshot against a strict schema and turns it into a list of local
 * updates, one document per prayer and reading-side slot plus one for preferences. The constructor
 * checks the size and top-level shape. For each slot it resolves the stored entries against the
 * bundled reading catalog and encodes them as a sequence update, then builds the display
 * preferences. Each document carries a revision and conflict ids from revision(), which also
 * checks the conflicts. Any violation throws, so the snapshot is either accepted whole or
 * rejected.
 */
package id.garrilor.sholat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class WorshipSnapshot(context: Context, raw: String, generation: String) {
    data class Document(
        val key: String,
        val revision: String,
        val updates: Map<String, Any>,
        val candidateIds: Set<String>
    )
    val documents: List<Document>

    init {
        /**
         * The cap counts UTF-8 bytes rather than characters and is checked before parsing.
         */
        require(raw.toByteArray(Charsets.UTF_8).size <= 2_000_000) {
            "Data akun melebihi kapasitas pembacaan."
        }
        val root = JSONObject(raw)
        root.exact("schemaVersion", "generation", "snapshotRevision", "initialized", "collections", "preferences")
        /**
         * The type checks come first because getString and getBoolean would otherwise coerce
         * values, such as the string "true", that the schema must reject.
         */
        require(
            root.get("schemaVersion") == 1 &&
                root.get("generation") is String &&
                root.get("initialized") is Boolean &&
                root.getInt("schemaVersion") == 1 &&
                root.getString("generation") == generation &&
                root.getBoolean("initialized")
        )
        /**
         * snapshotRevision must be a non-blank string, but its value is not used.
         */
        root.text("snapshotRevision")

        val catalog = ReadingCatalog.load(context).map { it.entry }
        val collections = root.getJSONObject("collections")
        val expected = Prayer.entries.flatMap { prayer ->
            ReadingSide.entries.map { side -> WorshipSlot(prayer, side) }
        }
        /**
         * The collections must hold exactly one key for each prayer and side combination, with no
         * keys missing or extra.
         */
        require(collections.keys().asSequence().toSet() == expected.map(WorshipSlot::documentKey).toSet())
        val collectionDocuments = expected.map { slot ->
            val document = collections.getJSONObject(slot.documentKey)
            val value = document.getJSONObject("value")
            // Validating first guarantees that the getString and getInt calls below only meet
            // checked types.
            value.validateValue(preferences = false)
            val entries = document.getJSONObject("value").getJSONArray("entries")
            val resolved = buildList(entries.length()) {
                for (index in 0 until entries.length()) {
                    val item = entries.getJSONObject(index)
                    // Content missing from the bundled catalog gets a placeholder asking for an app update.
                    val reading = catalog.firstOrNull {
                        it.contentId == item.getString("contentId") &&
                            it.contentVersion == item.getString("contentVersion")
                    } ?: ReadingEntry(
                        item.getString("contentId"),
                        item.getString("contentVersion"),
                        "Bacaan belum tersedia",
                        "",
                        "",
                        "",
                        "Perbarui aplikasi untuk membaca versi ini.",
                        1,
                        item.getString("entryId"),
                        false
                    )
                    // The snapshot's repeatCount and entryId override the catalog values;
                    // validation already limited repeatCount to whole numbers from 1 to
                    // Int.MAX_VALUE, so getInt is exact.
                    add(reading.copy(repetitions = item.getInt("repeatCount"), entryId = item.getString("entryId")))
                }
            }
            Document(
                key = slot.documentKey,
                revision = document.revision(slot.documentKey, generation),
                updates = mapOf(
                    "sequence_${slot.storageKey}" to JSONArray().apply {
                        resolved.forEach { put(ReadingEntryJson.encode(it)) }
                    }.toString()
                ),
                candidateIds = document.candidateIds()
            )
        }
        val preferences = root.getJSONObject("preferences")
        val preferenceValue = preferences.getJSONObject("value")
        preferenceValue.validateValue(preferences = true)
        val showArabic = preferenceValue.getBoolean("showArabic")
        val showLatin = preferenceValue.getBoolean("showLatin")
        val fontScale = preferenceValue.getDouble("fontScale").toFloat()
        /**
         * fontScale is checked again after conversion to Float, because the conversion can round
         * the value.
         */
        require(
            (showArabic || showLatin) &&
                fontScale.isFinite() &&
                fontScale in 0.75f..2f
        )
        /**
         * The preferences document always comes last, after the slot documents in the order of the
         * expected slots.
         */
        documents = collectionDocuments + Document(
            key = "preferences",
            revision = preferences.revision("preferences", generation),
            updates = mapOf(
                "arabic" to showArabic,
                "latin" to showLatin,
                "translation" to preferenceValue.getBoolean("showTranslation"),
                "font_scale" to fontScale
            ),
            candidateIds = preferences.candidateIds()
        )
    }

    /**
     * This relies on revision() having already checked each conflict's shape and id uniqueness.
     */
    private fun JSONObject.candidateIds(): Set<String> {
        val conflicts = getJSONArray("conflicts")
        return buildSet {
            for (index in 0 until conflicts.length()) {
                add(conflicts.getJSONObject(index).getString("id"))
            }
        }
    }

    /**
     * Checks the envelope and each conflict's value with the same rules as its document type, then
     * returns the revision.
     */
    private fun JSONObject.revision(key: String, generation: String): String {
        exact("schemaVersion", "generation", "key", "revision", "headVersionId", "value", "conflicts")
        require(get("schemaVersion") == 1 && get("generation") is String && get("key") is String)
        require(text("headVersionId").isNotBlank())
        val conflicts = getJSONArray("conflicts")
        val conflictIds = mutableSetOf<String>()
        for (index in 0 until conflicts.length()) {
            val conflict = conflicts.getJSONObject(index)
            conflict.exact("id", "baseRevision", "value")
            // Set.add returns false for a repeated id, so a duplicate conflict fails here.
            require(conflictIds.add(conflict.text("id")))
            conflict.text("baseRevision")
            conflict.getJSONObject("value").validateValue(preferences = key == "preferences")
        }
        require(getInt("schemaVersion") == 1 && getString("generation") == generation && getString("key") == key)
        return text("revision")
    }

    /**
     * Both a missing key and an extra key are rejected.
     */
    private fun JSONObject.exact(vararg names: String) {
        require(keys().asSequence().toSet() == names.toSet()) {
            "Format data akun belum didukung."
        }
    }

    /**
     * Only a non-blank String passes; a number is not coerced to text.
     */
    private fun JSONObject.text(name: String): String =
        (get(name) as? String)?.takeIf { it.isNotBlank() } ?: error("Data akun tidak lengkap.")

    private fun JSONObject.validateValue(preferences: Boolean) {
        if (preferences) {
            exact("showArabic", "showLatin", "showTranslation", "fontScale")
            listOf("showArabic", "showLatin", "showTranslation").forEach {
                require(get(it) is Boolean)
            }
            // Any JSON number is accepted here, for example 1 or 1.25.
            val scale = (get("fontScale") as? Number)?.toDouble() ?: error("Ukuran huruf tidak valid.")
            require(scale.isFinite() && scale in 0.75..2.0)
            require(getBoolean("showArabic") || getBoolean("showLatin"))
        } else {
            exact("entries")
            val entries = getJSONArray("entries")
            val ids = mutableSetOf<String>()
            for (index in 0 until entries.length()) {
                val item = entries.getJSONObject(index)
                item.exact("entryId", "contentId", "contentVersion", "repeatCount")
                val entryId = item.text("entryId")
                // The round trip rejects loose forms that UUID.fromString would accept, such as
                // 1-1-1-1-1. Ids are lowercased before the duplicate check, so the uppercase and
                // lowercase spellings of one id collide.
                require(UUID.fromString(entryId).toString().equals(entryId, ignoreCase = true) && ids.add(entryId.lowercase()))
                item.text("contentId")
                item.text("contentVersion")
                val repeat = (item.get("repeatCount") as? Number)?.toDouble() ?: error("Pengulangan tidak valid.")
                // For example, 3 passes, while 2.5, 0 and NaN all fail.
                require(repeat.isFinite() && repeat in 1.0..Int.MAX_VALUE.toDouble() && repeat % 1.0 == 0.0)
            }
        }
    }
}
