package id.garrilor.sholat

import java.time.LocalDate

/** The home screen state for a day. Pure data. */
data class HomeModel(
    val date: LocalDate,
    val zone: String,
    val next: NextPrayer?,
    val schedule: List<ScheduleItem>,
    val imsak: ImsakItem?,
    val recommendationsDismissed: Boolean,
    val sequences: Map<SequenceSlot, List<ReadingEntry>>,
    val sessions: Map<SequenceSlot, ReadingSession>,
    /** The next Ramadan's info, or null when there is none. */
    val ramadan: RamadanInfo? = null,
    /** Today's moments. */
    val moments: List<Moment> = emptyList(),
)
