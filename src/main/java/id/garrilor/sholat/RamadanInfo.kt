/*
 * A Ramadan month with an optional day number and imsak and maghrib times as strings.
 */
package id.garrilor.sholat

data class RamadanInfo(val month: RamadanMonth, val day: Int?, val imsak: String?, val maghrib: String?)
