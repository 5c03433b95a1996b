/*
 * Registers and removes background location updates delivered as broadcasts to
 * TravelLocationReceiver. Each registration carries a generation number in its PendingIntent data
 * URI. The generation that currently owns updates is stored in preferences as
 * travel_registered_generation. reconcile always tears down the stored registration through stop
 * before requesting new updates, and it returns a user-facing message describing the outcome.
 */
package id.garrilor.sholat

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build

class TravelLocationRegistration(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val prefs = SettingsStore(context).prefs

    /**
     * Request code 301 is shared, but Intent equality includes the data URI, so each generation
     * gets a distinct PendingIntent. FLAG_MUTABLE on API 31+ lets the location manager attach the
     * location extras.
     */
    private fun pending(generation: Long): PendingIntent = PendingIntent.getBroadcast(
        context,
        301,
        Intent(context, TravelLocationReceiver::class.java)
            .setAction(ACTION)
            .setData(Uri.parse("sholat://travel/$generation")),
        PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
    )

    fun stop() {
        if (!prefs.contains("travel_registered_generation")) return
        // Rebuilds the stored generation's PendingIntent to remove it. The finally block cancels
        // the intent and clears the marker even when removeUpdates throws SecurityException.
        val intent = pending(prefs.getLong("travel_registered_generation", 0))
        try { manager.removeUpdates(intent) } catch (_: SecurityException) {
        } finally {
            intent.cancel()
            prefs.edit().remove("travel_registered_generation").commit()
        }
    }

    // Requests every provider except PASSIVE, at most every 15 minutes
    // or 1 km of movement; Android may defer delivery.
    fun reconcile(generation: Long, enabled: Boolean, locationOn: Boolean): String {
        // Clears the old generation first so two registrations never coexist.
        stop()
        if (!enabled) {
            return "Pembaruan latar belakang belum aktif; periksa mode dan izin lokasi selalu."
        }
        val providers = manager.allProviders.filterNot { it == LocationManager.PASSIVE_PROVIDER }
        val intent = pending(generation)
        var requested = false
        providers.forEach { provider ->
            try {
                // The interval is 15 × 60,000 = 900,000 ms and the minimum distance is 1,000 m.
                manager.requestLocationUpdates(provider, 15 * 60_000L, 1_000f, intent)
                requested = true
            } catch (_: SecurityException) {
                // Another provider may still register.
            } catch (_: IllegalArgumentException) {
            }
        }
        // Every provider failed, so no marker is written and the unused intent is cancelled.
        if (!requested) {
            intent.cancel()
            return "Pembaruan latar belakang belum tersedia dari penyedia lokasi HP."
        }
        // Persist synchronously and roll back the broadcast if that ownership
        // marker cannot be written.
        val saved = prefs.edit()
            .putLong("travel_registered_generation", generation)
            .commit()
        if (!saved) {
            try { manager.removeUpdates(intent) } catch (_: SecurityException) {
            }
            intent.cancel()
            return "Pendaftaran lokasi belum dapat disimpan. Coba kembali."
        }
        return if (locationOn) {
            "Permintaan lokasi latar belakang terdaftar; pembaruan berkala dapat ditunda Android."
        } else {
            "Lokasi HP nonaktif; pembaruan latar belakang berlanjut setelah lokasi dinyalakan."
        }
    }

    companion object {
        const val ACTION = "id.garrilor.sholat.TRAVEL_LOCATION"
    }
}
