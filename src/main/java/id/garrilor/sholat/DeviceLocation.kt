/*
 * Gets one current device location as a suspending call. It first checks permission, the system
 * location setting and which providers can be used, then asks every remaining provider for a
 * current fix at the same time and keeps the most accurate fix that passes the filters. All fixes
 * go through one consumer. A fix of 250 m or better resumes the call at once, and the first
 * coarser fix opens a 3 s settle window. A 25 s timeout ends the wait with the best fix so far or
 * with an error. The consumer and both runnables run on the main looper, so they share best and
 * settling on one thread.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.core.util.Consumer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class DeviceLocation(private val context: Context) {
    /**
     * True when either fine or coarse location is granted, so coarse alone is enough to continue;
     * locate checks fine separately to decide whether GPS may be used.
     */
    fun permitted() = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ).any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    suspend fun locate(): Location {
        if (!permitted()) throw IllegalStateException(
            "Izinkan lokasi saat aplikasi digunakan."
        )
        val manager = context.getSystemService(LocationManager::class.java)
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            throw IllegalStateException(
                "Lokasi HP nonaktif. Aktifkan lokasi lalu coba kembali."
            )
        }
        val preciseGranted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Keeps enabled providers except passive, and drops GPS unless fine location is granted;
        // with only coarse, for example, [gps, network, passive] becomes [network].
        val providers = manager.getProviders(true).filter {
            it != LocationManager.PASSIVE_PROVIDER &&
                (preciseGranted || it != LocationManager.GPS_PROVIDER)
        }
        if (providers.isEmpty()) throw IllegalStateException(
            "Penyedia lokasi belum tersedia. Aktifkan lokasi presisi atau pilih kota manual."
        )
        return suspendCancellableCoroutine { continuation ->
            val handler = Handler(Looper.getMainLooper())
            val signals = mutableListOf<CancellationSignal>()
            var best: Location? = null
            var settling = false
            // Runs 25 s after the requests start: it cancels every outstanding request and resumes
            // with the best fix so far, or fails if no fix passed the filters.
            val timeout = Runnable {
                if (continuation.isActive) {
                    signals.forEach(CancellationSignal::cancel)
                    val location = best
                    if (location != null) continuation.resume(location)
                    else continuation.resumeWithException(
                        IllegalStateException(
                            "Lokasi belum didapat. Coba di dekat jendela atau pilih kota manual. " +
                                "Jadwal sebelumnya tetap digunakan."
                        )
                    )
                }
            }
            // Resumes only when a best fix exists, and removes the pending timeout so the call
            // cannot resume twice; the isActive check makes a late run do nothing once the timeout
            // has already resumed.
            val settle = Runnable {
                if (continuation.isActive) {
                    best?.let {
                        handler.removeCallbacks(timeout)
                        signals.forEach(CancellationSignal::cancel)
                        continuation.resume(it)
                    }
                }
            }
            val consumer = Consumer<Location?> { candidate ->
                if (!continuation.isActive || candidate == null || !candidate.hasAccuracy()) return@Consumer
                val age = SystemClock.elapsedRealtimeNanos() - candidate.elapsedRealtimeNanos
                // Both timestamps come from the elapsed-realtime clock, so the age in nanoseconds
                // is not affected by changes to the wall clock.
                if (!LocationLabel.usable(age, candidate.accuracy)) return@Consumer
                val previous = best
                // Example: a 400 m network fix becomes best and starts the 3 s window; a 120 m GPS
                // fix 1 s later replaces it and resumes at once.
                if (previous == null || candidate.accuracy < previous.accuracy) best = candidate
                if (candidate.accuracy <= 250f) {
                    handler.removeCallbacks(settle)
                    settle.run()
                } else if (!settling) {
                    // settling is never reset, so only the first coarse fix schedules the window;
                    // later coarse fixes can still improve best before it runs.
                    settling = true
                    handler.postDelayed(settle, 3_000L)
                }
            }
            continuation.invokeOnCancellation {
                signals.forEach(CancellationSignal::cancel)
                handler.removeCallbacks(timeout)
                handler.removeCallbacks(settle)
            }
            handler.postDelayed(timeout, 25_000L)
            providers.forEach { provider ->
                val signal = CancellationSignal()
                signals += signal
                // A provider that rejects the request is skipped so the others still run; if every
                // request fails, the timeout reports the error.
                try {
                    LocationManagerCompat.getCurrentLocation(
                        manager, provider, signal, ContextCompat.getMainExecutor(context), consumer
                    )
                } catch (e: SecurityException) {
                } catch (e: IllegalArgumentException) {
                }
            }
        }
    }
}
