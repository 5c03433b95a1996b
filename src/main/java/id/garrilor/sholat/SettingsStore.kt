/*
 * Stores app preferences in the private "sholat" SharedPreferences and reads them back into
 * Preferences. Prayer offsets and the hijri correction are clamped on both read and write. The
 * city falls back to a preset when saved coordinates are missing or invalid. save writes every
 * field through one editor and commits it synchronously. log keeps a short list of diagnostic
 * lines, newest first.
 */
package id.garrilor.sholat

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.Instant
import java.time.ZoneId

internal class SettingsStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("sholat", Context.MODE_PRIVATE)
    val audioFile = File(context.filesDir, "adzan.audio")

    fun read(): Preferences {
        val city = readCity()
        val prayers = Prayer.entries.associateWith { prayer ->
            PrayerSetting(
                enabled = prefs.getBoolean("enabled_$prayer", true),
                offsetMinutes = prefs.getInt("offset_$prayer", 0).coerceIn(-30, 30),
            )
        }
        return Preferences(
            city, prayers, prefs.getLong("located_at", 0),
            prefs.getFloat("location_accuracy", 0f),
            prefs.getBoolean("imsak_enabled", false),
            prefs.getInt("hijri_correction", 0).coerceIn(-2, 2),
            prefs.getBoolean("sahur_enabled", false),
        )
    }

    private fun readCity(): City {
        // Looks for the preset by its stored name; if none matches, it uses the first entry in
        // cities.
        val preset = cities.firstOrNull { it.name == prefs.getString("city", null) } ?: cities.first()
        if (!prefs.contains("latitude")) return preset
        // Any failure returns the preset: a missing string, a parse error, a coordinate out of
        // range or an unknown zone id.
        return runCatching {
            val latitude = prefs.getString("latitude", null)!!.toDouble()
            val longitude = prefs.getString("longitude", null)!!.toDouble()
            require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
            City(
                prefs.getString("city", "Lokasi perangkat")!!,
                latitude, longitude,
                ZoneId.of(prefs.getString("location_zone", null)!!).id,
            )
        }.getOrDefault(preset)
    }

    fun save(value: Preferences) = save(value) {}

    /**
     * extra runs on the same editor before the commit, so its keys are written in that same
     * commit.
     */
    internal fun save(value: Preferences, extra: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit().apply {
            putBoolean("imsak_enabled", value.imsakEnabled)
            putInt("hijri_correction", value.hijriCorrection.coerceIn(-2, 2))
            putBoolean("sahur_enabled", value.sahurEnabled)
            putString("city", value.city.name)
            putString("latitude", value.city.latitude.toString())
            putString("longitude", value.city.longitude.toString())
            putString("location_zone", value.city.zone)
            putLong("located_at", value.locatedAt)
            putFloat("location_accuracy", value.locationAccuracy)
        }
        value.prayers.forEach { (prayer, setting) ->
            editor.putBoolean("enabled_$prayer", setting.enabled)
            editor.putInt("offset_$prayer", setting.offsetMinutes.coerceIn(-30, 30))
        }
        extra(editor)
        // commit is synchronous and returns false on failure; error then throws
        // IllegalStateException.
        if (!editor.commit()) error("Pengaturan belum dapat disimpan. Coba kembali.")
    }

    fun log(message: String) {
        val recent = prefs.getString("diagnostics", "")
            .orEmpty()
            .lines()
            .filter { it.isNotBlank() }
        // The new line goes first and only 40 are kept, so adding a line to a full log drops the
        // oldest.
        val updated = (listOf("${Instant.now()} | $message") + recent)
            .take(40)
            .joinToString("\n")
        prefs.edit().putString("diagnostics", updated).commit()
    }
}
