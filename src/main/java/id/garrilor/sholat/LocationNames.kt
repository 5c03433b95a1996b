/*
 * Turns coordinates into a short place name and stores results in private shared preferences,
 * keyed by coordinates rounded to three decimals. resolve first checks the stored name, then the
 * time of the last attempt. It then waits out a spacing shared by all instances in the process
 * before it fetches a reverse-geocoding response and passes it to parse. Any failure falls back to
 * the old name. rememberLocationName shows the cached name at once and swaps in the resolved name
 * when it arrives.
 */
package id.garrilor.sholat

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * fetch takes the full request URL and returns the response body, and any exception it throws
 * counts as a failed lookup. clock supplies the millisecond stamps stored with each name and each
 * attempt.
 */
class LocationNames(
    context: Context,
    private val fetch: (String) -> String = { fetchLocationName(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("location_names", Context.MODE_PRIVATE)

    private fun key(lat: Double, lon: Double): String = run {
        // Out-of-range or NaN coordinates throw IllegalArgumentException. Locale.ROOT keeps a dot
        // separator so the key can be split into URL values: (-6.20876, 106.84559) gives
        // "-6.209,106.846".
        require(lat in -90.0..90.0 && lon in -180.0..180.0)
        String.format(Locale.ROOT, "%.3f,%.3f", lat, lon)
    }

    fun cached(lat: Double, lon: Double): String? =
        prefs.getString("name_${key(lat, lon)}", null)

    /**
     * Returns at most one reverse lookup per rounded coordinate per retry window,
     * and never more than one request per second within this process.
     */
    suspend fun resolve(lat: Double, lon: Double): String? = withContext(Dispatchers.IO) {
        val k = key(lat, lon)
        mutex.withLock {
            val now = clock()
            val old = cached(lat, lon)
            val updated = prefs.getLong("updated_$k", 0)
            // A stored name younger than 2,592,000,000 ms (30 days) is returned without a request.
            // A negative age, from a clock set back, counts as stale.
            if (old != null && now - updated in 0 until 2_592_000_000L) return@withLock old
            val tried = prefs.getLong("tried_$k", 0)
            // If there was an attempt within the last 900,000 ms (15 minutes), the old name is
            // returned instead of retrying, and it may be null.
            if (tried > 0 && now - tried in 0 until 900_000L) return@withLock old
            // elapsedRealtime is unaffected by wall-clock changes, so a request 400 ms ago gives a
            // 700 ms wait. The mutex stays held through the delay and the fetch, so concurrent
            // callers queue.
            val waitMs = (1_100 - (SystemClock.elapsedRealtime() - lastRequest)).coerceAtLeast(0)
            delay(waitMs)
            lastRequest = SystemClock.elapsedRealtime()
            // The attempt is recorded before fetching, so a failed lookup still blocks retries for
            // the whole window.
            prefs.edit().putLong("tried_$k", now).apply()
            val parts = k.split(',')
            val endpoint = prefs.getString("endpoint", "https://nominatim.openstreetmap.org/reverse")!!
            if (!endpoint.startsWith("https://")) return@withLock old
            val url = "$endpoint?format=jsonv2&lat=${parts[0]}&lon=${parts[1]}&zoom=13&addressdetails=1&accept-language=id"
            val name = try {
                parse(fetch(url))
            } catch (e: Exception) {
                null
            }
            if (name != null) {
                prefs.edit().putString("name_$k", name).putLong("updated_$k", now).apply()
                name
            } else old
        }
    }

    companion object {
        const val attribution = "Nama lokasi © OpenStreetMap contributors · ODbL 1.0"
        private val mutex = Mutex()
        private var lastRequest = 0L

        fun parse(raw: String): String? {
            // Only the address object is read, and a response without one yields no name.
            val address = JSONObject(raw).optJSONObject("address") ?: return null
            fun first(vararg keys: String): String? = keys.firstNotNullOfOrNull {
                // optString gives "" for a missing key and "null" for a JSON null, and both are
                // skipped.
                address.optString(it).trim().takeIf { v -> v.isNotEmpty() && v != "null" }
            }
            // Village Menteng with city Jakarta yields "Menteng, Jakarta". A city alone fills both
            // slots, and distinct collapses it to "Jakarta". The result is capped at 160
            // characters.
            return listOfNotNull(
                first("village", "suburb", "town", "city", "municipality"),
                first("city", "county", "state_district", "state", "country"),
            ).distinct().joinToString(", ").ifBlank { null }?.take(160)
        }
    }
}

@Composable
fun rememberLocationName(lat: Double, lon: Double, fallback: String): String {
    val context = LocalContext.current
    val store = remember { LocationNames(context.applicationContext) }
    // Re-seeded synchronously from the cache whenever the inputs change, so a stored name shows
    // before any network work.
    val value = remember(lat, lon, fallback) {
        mutableStateOf(store.cached(lat, lon) ?: fallback)
    }
    // A coordinate change cancels the running lookup, and a null result shows the fallback.
    LaunchedEffect(lat, lon) {
        value.value = store.resolve(lat, lon) ?: fallback
    }
    return value.value
}

internal fun fetchLocationName(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 6_000
        connection.readTimeout = 6_000
        connection.setRequestProperty(
            "User-Agent",
            "Seusai/0.1.0 (https://prayer-app.example)",
        )
        connection.setRequestProperty("Accept", "application/json")
        // A non-200 status throws IllegalStateException, which resolve treats as a failed lookup.
        // disconnect runs on every path.
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
