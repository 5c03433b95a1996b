/*
 * Maps a prayer and reading side to a sync document key, a storage key and its parts.
 */
package id.garrilor.sholat

data class WorshipSlot(
    val prayer: Prayer,
    val side: ReadingSide,
) : SequenceSlot {
    /**
     * Uses the spellings the transport's key check accepts, so ZUHUR gives "dzuhur." plus the
     * lowercased side name.
     */
    val documentKey: String
        get() = "${when (prayer) {
            Prayer.SUBUH -> "subuh"
            Prayer.ZUHUR -> "dzuhur"
            Prayer.ASAR -> "ashar"
            Prayer.MAGHRIB -> "maghrib"
            Prayer.ISYA -> "isya"
        }}.${side.name.lowercase()}"
    /**
     * Keeps the raw enum names, e.g. "ZUHUR_" plus the side name.
     */
    override val storageKey: String
        get() = "${prayer.name}_${side.name}"
    override val parts: List<String>
        get() = listOf(prayer.name, side.name)
}
