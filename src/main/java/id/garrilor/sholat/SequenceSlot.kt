package id.garrilor.sholat

/**
 * `parts` is the pair that `of` reads back, so snapshots can reopen the same slot.
 */
sealed interface SequenceSlot {
    val parts: List<String>
    val storageKey: String

    companion object {
        // "moment" slots carry the moment id; any other pair names a prayer and a reading side.
        fun of(first: String, second: String): SequenceSlot =
            if (first == "moment") MomentSlot(second)
            else WorshipSlot(Prayer.valueOf(first), ReadingSide.valueOf(second))
    }
}
