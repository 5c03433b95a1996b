/*
 * Holds one schedule row: day number, date, imsak time and further time strings.
 */
package id.garrilor.sholat

import java.time.LocalDate

data class ImsakiyahRow(val day: Int, val date: LocalDate, val imsak: String, val times: List<String>)
