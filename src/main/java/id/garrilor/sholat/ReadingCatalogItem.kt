/*
 * Pairs a reading entry with its category labels and source details.
 */
package id.garrilor.sholat

data class ReadingCatalogItem(
    val entry: ReadingEntry,
    val categories: Set<String>,
    val sourceCount: Int?,
    val sourceOccasion: String
)
