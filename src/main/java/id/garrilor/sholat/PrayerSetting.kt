/*
 * Holds a prayer's alarm switch and its minute offset.
 */
package id.garrilor.sholat

data class PrayerSetting(val enabled: Boolean = true, val offsetMinutes: Int = 0)
