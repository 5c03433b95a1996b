package id.garrilor.sholat

/**
 * The sequence slot of a moment. Its storage key gives "sequence_moment_<id>", which
 * WorshipStorage keeps out of account sync.
 */
data class MomentSlot(val id: String) : SequenceSlot {
    override val parts: List<String> get() = listOf("moment", id)
    override val storageKey: String get() = "moment_$id"
}
