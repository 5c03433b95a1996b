/*
 * Snapshot of a reading run; a new session starts at index 0, incomplete, with no revisions or
 * timer.
 */
package id.garrilor.sholat

data class ReadingSession(
    val items: List<ReadingEntry>,
    val counts: List<Int>,
    val index: Int = 0,
    val complete: Boolean = false,
    val display: ReadingDisplay = ReadingDisplay(),
    val collectionRevision: String? = null,
    val preferencesRevision: String? = null,
    val timer: TimerState? = null
)
