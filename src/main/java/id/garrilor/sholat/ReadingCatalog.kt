/*
 * Reads the bundled reading collection from app assets as JSON and maps each entry to a
 * ReadingCatalogItem. The file is rejected unless its schema version and collection id match. Each
 * field is checked as items are built, and then the whole list is validated. Any problem throws,
 * with Indonesian messages meant for the user.
 */
package id.garrilor.sholat

import android.content.Context
import org.json.JSONObject

object ReadingCatalog {
    fun load(context: Context): List<ReadingCatalogItem> {
        val root = JSONObject(
            context.assets.open("collections/core-id.v1.json")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() },
        )
        if (
            root.getInt("schemaVersion") != 1 ||
            root.getString("collectionId") != "sholat.core-id"
        ) {
            throw IllegalArgumentException("Format koleksi belum didukung. Perbarui aplikasi.")
        }
        val items = root.getJSONArray("entries")
        return List(items.length()) { index ->
            val item = items.getJSONObject(index)
            val source = item.getJSONObject("sourceRepetition")
            // A JSON null count stays null. A present count must lie in 1..999, so 1000 throws
            // IllegalArgumentException.
            val count = source
                .takeUnless { it.isNull("count") }
                ?.getInt("count")
                ?.also { require(it in 1..999) { "Jumlah rujukan koleksi tidak valid." } }
            val categoriesJson = item.getJSONArray("categories")
            // A null source count gives the entry one repetition while sourceCount stays null.
            // Repeated categories collapse into one set element.
            ReadingCatalogItem(
                entry = ReadingEntry(
                    contentId = item.requiredField("id"),
                    contentVersion = item.getInt("version").toString(),
                    title = item.requiredField("title"),
                    arabic = item.requiredField("arabic"),
                    latin = item.requiredField("latin"),
                    translation = item.requiredField("translation"),
                    reference = item.requiredField("reference"),
                    repetitions = count ?: 1,
                ),
                categories = List(categoriesJson.length()) { categoriesJson.getString(it) }.toSet(),
                sourceCount = count,
                sourceOccasion = source.getString("occasion"),
            )
        }.also {
            // The list must be non-empty, ids must be unique and every version must be positive. A
            // version of 0 fails here.
            require(
                it.isNotEmpty() &&
                    it.map { item -> item.entry.contentId }.distinct().size == it.size &&
                    it.all { item -> (item.entry.contentVersion.toIntOrNull() ?: 0) > 0 },
            ) { "Koleksi bacaan tidak valid. Perbarui aplikasi." }
        }
    }

    /**
     * A missing key throws from getString itself; a blank value fails require.
     */
    private fun JSONObject.requiredField(key: String) =
        getString(key).also { require(it.isNotBlank()) { "Bacaan koleksi belum lengkap. Perbarui aplikasi." } }
}
