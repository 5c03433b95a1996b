/*
 * Converts ReadingEntry to and from org.json objects at schema version 1; the READING kind and the
 * every-day schedule are left out on encode and restored by decode's fallbacks.
 */
package id.garrilor.sholat

import java.time.DayOfWeek
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ReadingEntryJson {
    fun encode(item: ReadingEntry): JSONObject =
        JSONObject()
            .put("schemaVersion", 1)
            .put("entryId", item.entryId)
            .put("id", item.contentId)
            .put("version", item.contentVersion)
            .put("title", item.title)
            .put("arabic", item.arabic)
            .put("latin", item.latin)
            .put("translation", item.translation)
            .put("available", item.available)
            .put("reference", item.reference)
            .put("repetitions", item.repetitions).apply {
                // Omitted for READING so decode's default restores it.
                if (item.kind != ItemKind.READING) put("kind", item.kind.name)
                // Every day is the default, so only a subset of days is stored.
                if (item.days.size < DayOfWeek.entries.size) {
                    // Stores ISO numbers, Monday 1 to Sunday 7, e.g. {FRIDAY, MONDAY} becomes
                    // [1,5]; an empty set is still written as [].
                    put("days", JSONArray(item.days.map { it.value }.sorted()))
                }
            }

    @Throws(JSONException::class)
    fun decode(item: JSONObject): ReadingEntry {
        // A missing schemaVersion counts as 1; any other value is rejected.
        require(item.optInt("schemaVersion", 1) == 1) {
            "Format bacaan belum didukung. Perbarui aplikasi."
        }
        val kindName = item.optString("kind", ItemKind.READING.name)
        // Unknown kind names are rejected rather than mapped to a default.
        val kind = ItemKind.entries.firstOrNull { it.name == kindName }
            ?: throw IllegalArgumentException("Format bacaan belum didukung. Perbarui aplikasi.")
        // Null when absent, which gives all days below; numbers outside 1 to 7 make DayOfWeek.of
        // throw DateTimeException.
        val days = item.optJSONArray("days")?.let { saved ->
            (0 until saved.length()).map { DayOfWeek.of(saved.getInt(it)) }.toSet()
        }
        return ReadingEntry(
            contentId = item.getString("id"),
            contentVersion = item.get("version").toString(),
            title = item.getString("title"),
            arabic = item.getString("arabic"),
            latin = item.getString("latin"),
            translation = item.getString("translation"),
            reference = item.getString("reference"),
            repetitions = item.getInt("repetitions"),
            entryId = if (item.has("entryId")) item.getString("entryId") else UUID.randomUUID().toString(),
            available = item.optBoolean("available", true),
            kind = kind,
            days = days ?: DayOfWeek.entries.toSet()
        )
    }
}
