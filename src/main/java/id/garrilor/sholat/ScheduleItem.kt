/*
 * One schedule row: a prayer, its time text, alarm flag and optional other date.
 */
package id.garrilor.sholat

data class ScheduleItem(
    val prayer: Prayer,
    val time: String,
    val alarmEnabled: Boolean,
    val otherDate: String?
)
