@file:JvmName("LocationNamesKt")

package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun rememberLocationName(lat: Double, lon: Double, fallback: String): String {
    val context = LocalContext.current
    // Created once per composition with the application context.
    val store = remember { LocationNames(context.applicationContext) }
    val value = remember(lat, lon, fallback) {
        // Shows the cached name or the fallback at once, before any network work.
        mutableStateOf(store.cached(lat, lon) ?: fallback)
    }
    // Restarts on new coordinates and replaces the shown value with the resolved name or the
    // fallback.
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
        // A non-200 status throws, which resolve turns into null.
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
