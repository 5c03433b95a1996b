/*
 * Immutable user settings with defaults: the first listed city, a default setting for every
 * prayer, imsak and sahur off, and zero correction.
 */
package id.garrilor.sholat

data class Preferences(
    val city: City = cities.first(),
    val prayers: Map<Prayer, PrayerSetting> = Prayer.entries.associateWith { PrayerSetting() },
    val locatedAt: Long = 0L,
    val locationAccuracy: Float = 0f,
    val imsakEnabled: Boolean = false,
    val hijriCorrection: Int = 0,
    val sahurEnabled: Boolean = false,
)
