/*
 * Keeps the device-location state in shared preferences and decides whether an incoming fix
 * changes the prayer-time city. A generation counter is bumped on every mode or fixed-city change,
 * and a revision counter is bumped whenever the applied city changes. Requests capture both
 * counters, and accept compares them again so late fixes are dropped. Accept checks permissions,
 * freshness and same-boot ordering, stores the physical fix, resolves a time zone and then saves
 * the city and rebuilds alarms. Most state changes hold the shared companion lock, and city writes
 * also run inside AlarmScheduler.serialized.
 */
package id.garrilor.sholat

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import java.time.ZoneId
import org.json.JSONObject

internal class LocationModeController(
    private val context: Context,
    private val zoneResolver: OfflineZoneResolver = BundledOfflineZoneResolver(context),
    private val permissions: () -> LocationAccess = { LocationAccess.read(context) },
    private val elapsedNanos: () -> Long = { SystemClock.elapsedRealtimeNanos() }
) {
    companion object {
        /**
         * The lock is shared by every instance, so two controllers cannot interleave reads and
         * writes of the mode, the counters or the stored fix.
         */
        internal val lock = Any()
    }
    private val store = SettingsStore(context)
    init {
        synchronized(lock) {
            val current = store.read()
            // The fix is seeded only once, and only from a located city with accuracy of at most
            // 5000. The boot value -1 never equals a non-negative boot count, so the same-boot
            // ordering check in accept never lets this seeded fix block a real one.
            if (!store.prefs.contains("last_device_location") &&
                current.locatedAt > 0L &&
                !current.locationAccuracy.isInfinite() &&
                !current.locationAccuracy.isNaN() &&
                current.locationAccuracy in 0f..5_000f
            ) {
                // Simpan patokan posisi fisik tanpa mengubah basis jadwal/Qiblat yang sudah pengguna pilih.
                check(store.prefs.edit()
                    .putString("last_device_location", JSONObject()
                        .put("lat", current.city.latitude).put("lon", current.city.longitude)
                        .put("accuracy", current.locationAccuracy).put("time", current.locatedAt)
                        .put("elapsed", 0).toString())
                    .putInt("last_location_boot", -1)
                    .commit())
            }
        }
    }
    fun settings(): Preferences = store.read()
    // A missing or unrecognised stored name makes valueOf throw or fall back to the default, and
    // either way the result is FIXED.
    fun mode(): LocationMode = runCatching {
        LocationMode.valueOf(store.prefs.getString("location_mode", LocationMode.FIXED.name)!!)
    }.getOrDefault(LocationMode.FIXED)
    private fun generation(): Long = store.prefs.getLong("location_generation", 0L)
    // Callers keep this snapshot and pass it back to accept, which ignores the fix if either
    // counter has moved since.
    fun beginRequest(): LocationRequest = synchronized(lock) {
        LocationRequest(generation(), revision())
    }
    fun isCurrent(request: LocationRequest): Boolean = synchronized(lock) {
        // The generation must always match. The revision only matters for foreground requests in
        // FIXED mode, so one started before selectFixed is stale, but background and non-FIXED
        // requests survive revision bumps.
        !request.cancelled && request.generation == generation() &&
        (request.background || mode() != LocationMode.FIXED || request.revision == revision())
    }
    private fun revision(): Long = store.prefs.getLong("location_revision", 0L)
    fun access(): LocationAccess = permissions()
    fun travelStatus(): String = store.prefs.getString("travel_status", "Pembaruan latar belakang belum aktif.")!!
    fun reconcileTravel() {
        // Persetujuan dibaca dan sumber dipasang dalam kunci yang sama; revoke tidak membuka celah stale.
        synchronized(lock) {
            val access = permissions()
            // Travel updates are wanted only in TRAVEL mode with both foreground and background
            // permission granted. The status string that reconcile returns becomes the stored
            // travel status.
            check(store.prefs.edit().putString("travel_status",
                TravelLocationRegistration(context).reconcile(
                    generation(),
                    mode() == LocationMode.TRAVEL && access.foreground && access.background,
                    access.enabled
            )).commit())
        }
    }
    fun acceptBackground(generation: Long, fix: Location): LocationUpdate =
        synchronized(lock) {
            // Permission dibaca ulang dalam kunci yang sama dengan mode/revision.
            val access = permissions()
            // When access has been reduced, the travel registration is reconciled first. Accept
            // then repeats the permission check and reports DENIED.
            if (!access.foreground || !access.background || !access.enabled) reconcileTravel()
            accept(LocationRequest(generation, background = true), fix)
        }
    // The intro counts as pending only before any mode has ever been stored and before introShown
    // has been called.
    fun introPending(): Boolean = !store.prefs.contains("location_mode") &&
        !store.prefs.getBoolean("location_intro_shown", false)
    fun introShown() {
        check(store.prefs.edit().putBoolean("location_intro_shown", true).commit())
    }
    fun status(): String = store.prefs.getString("location_status", "Pilih kota atau mode lokasi. Jakarta adalah jadwal awal bila belum dipilih.")!!
    fun reportFailure(message: String) {
        check(store.prefs.edit().putString("location_status", message).commit())
    }
    // A fix from lastLocation carries the last-known flag, so it is never fresh. Its age is the
    // injected elapsed clock minus the fix's elapsed-realtime stamp, which LocationLabel.usable
    // judges together with the accuracy.
    fun isFresh(fix: Location): Boolean = fix.extras?.getBoolean("sholat_last_known", false) != true &&
        !fix.latitude.isInfinite() && !fix.latitude.isNaN() && fix.latitude in -90.0..90.0 &&
        !fix.longitude.isInfinite() && !fix.longitude.isNaN() &&
        fix.longitude in -180.0..180.0 && fix.hasAccuracy() &&
        LocationLabel.usable(elapsedNanos() - fix.elapsedRealtimeNanos, fix.accuracy)
    fun resolvedCity(fix: Location): City? {
        if (!isFresh(fix)) return null
        val zone = runCatching {
            // ZoneId.of rejects an invalid resolver answer and normalises a valid one. A null
            // answer, a thrown exception or a rejected ID all make the result null.
            zoneResolver.resolve(fix.latitude, fix.longitude, fix.accuracy)?.let { ZoneId.of(it).id }
        }.getOrNull() ?: return null
        return City("Lokasi perangkat", fix.latitude, fix.longitude, zone)
    }
    fun accept(
        request: LocationRequest,
        fix: Location,
        applyToFixed: Boolean = false
    ): LocationUpdate = synchronized(lock) {
        // Stale requests return without writing a status, so they cannot overwrite the message
        // from a newer request.
        if (!isCurrent(request)) return LocationUpdate.IGNORED
        permissions().let {
            if (!it.foreground || !it.enabled || (request.background && !it.background)) {
                return report(LocationUpdate.DENIED)
            }
        }
        // Background fixes only matter in TRAVEL mode, and any other mode drops them silently.
        if (request.background && mode() != LocationMode.TRAVEL) return LocationUpdate.IGNORED
        if (!isFresh(fix)) return report(LocationUpdate.INVALID)
        val previous = lastLocation()
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        // The elapsed clocks are compared only within the same known boot. For example, with
        // stored elapsed 5_000_000_000 and a new fix at 4_000_000_000 on the same boot, the older
        // fix is ignored. After a reboot the comparison is skipped.
        if (previous != null && boot >= 0 && store.prefs.getInt("last_location_boot", -2) == boot &&
            previous.elapsedRealtimeNanos > fix.elapsedRealtimeNanos
        ) return LocationUpdate.IGNORED
        // The physical fix is stored before the FIXED-mode check, so the Qibla position updates
        // even when the schedule city stays the same.
        check(store.prefs.edit().putString("last_device_location", JSONObject()
            .put("lat", fix.latitude).put("lon", fix.longitude)
            .put("accuracy", fix.accuracy).put("time", fix.time)
            .put("elapsed", fix.elapsedRealtimeNanos).toString())
            .putInt("last_location_boot", boot).commit())
        // Lokasi fisik untuk Qiblat selalu disimpan, tetapi Kota Tetap hanya diganti bila applyToFixed.
        if (mode() == LocationMode.FIXED && !applyToFixed) return report(LocationUpdate.QIBLA_ONLY)
        val city = resolvedCity(fix)
        // Currency, freshness and permissions are checked again after zone resolution, so the fix
        // is judged at the moment it is applied.
        if (!isCurrent(request)) return LocationUpdate.IGNORED
        if (city == null) return report(LocationUpdate.ZONE_UNCERTAIN)
        if (!isFresh(fix)) return report(LocationUpdate.INVALID)
        permissions().let {
            if (!it.foreground || !it.enabled || (request.background && !it.background)) {
                return report(LocationUpdate.DENIED)
            }
        }
        // Accept and selectFixed both take the lock before entering AlarmScheduler.serialized,
        // which keeps a single acquisition order.
        AlarmScheduler.serialized { applyLocation(city, fix) }
        return LocationUpdate.APPLIED
    }
    // Every rejection except IGNORED goes through here, so the stored status always shows the
    // latest failure reason.
    private fun report(update: LocationUpdate): LocationUpdate {
        reportFailure(update.message)
        return update
    }
    private fun applyLocation(city: City, fix: Location): Boolean {
        // The revision bump is committed in the same save as the new city, which makes pending
        // FIXED-mode foreground requests stale. In FIXED mode, reached only with applyToFixed,
        // fixed_location is also rewritten so fixedCity follows the applied city.
        store.save(settings().copy(city = city, locatedAt = fix.time, locationAccuracy = fix.accuracy)) {
            putLong("location_revision", revision() + 1)
            putLong("location_applied_at", System.currentTimeMillis())
            putString("location_zone_source", "timezone-boundary-builder/2026c")
            putString("location_status", LocationUpdate.APPLIED.message)
            if (mode() == LocationMode.FIXED) putString("fixed_location", encode(city))
        }
        return AlarmScheduler(context).rebuild()
    }
    fun lastLocation(): Location? = runCatching {
        // A missing key, bad JSON or an out-of-range value throws inside runCatching, and the
        // result is null.
        val stored = JSONObject(store.prefs.getString("last_device_location", null)!!)
        Location("tersimpan").apply {
            latitude = stored.getDouble("lat"); longitude = stored.getDouble("lon")
            accuracy = stored.getDouble("accuracy").toFloat(); time = stored.getLong("time")
            elapsedRealtimeNanos = stored.getLong("elapsed")
            // This flag makes isFresh reject the stored fix, so it can never be applied as a new
            // city.
            extras = Bundle().apply { putBoolean("sholat_last_known", true) }
        }.also {
            require(!it.latitude.isInfinite() && !it.latitude.isNaN() && it.latitude in -90.0..90.0)
            require(!it.longitude.isInfinite() && !it.longitude.isNaN() && it.longitude in -180.0..180.0)
            require(!it.accuracy.isInfinite() && !it.accuracy.isNaN() && it.accuracy in 0f..5_000f)
        }
    }.getOrNull()
    // The stored fixed city is validated the same way, and the current settings city is used when
    // it is missing or invalid.
    fun fixedCity(): City = runCatching {
        JSONObject(store.prefs.getString("fixed_location", null)!!).run {
            City(getString("name"), getDouble("lat"), getDouble("lon"), getString("zone")).also {
                require(!it.latitude.isInfinite() && !it.latitude.isNaN() && it.latitude in -90.0..90.0)
                require(!it.longitude.isInfinite() && !it.longitude.isNaN() && it.longitude in -180.0..180.0)
                ZoneId.of(it.zone)
            }
        }
    }.getOrNull() ?: settings().city
    fun selectMode(mode: LocationMode) {
        synchronized(lock) {
            // FIXED can only be chosen through selectFixed, which needs an explicit city.
            require(mode != LocationMode.FIXED) { "Pilih kota tetap secara eksplisit." }
            val city = fixedCity()
            // The current fixed city is written so it persists while another mode is active. The
            // generation bump makes every outstanding request stale, but the revision is left
            // unchanged.
            check(store.prefs.edit().putString("fixed_location", encode(city))
                .putString("location_mode", mode.name)
                .putLong("location_generation", generation() + 1)
                .commit())
            reconcileTravel()
        }
    }
    fun selectFixed(city: City): Boolean {
        synchronized(lock) {
        require(!city.latitude.isInfinite() && !city.latitude.isNaN() && city.latitude in -90.0..90.0)
        require(!city.longitude.isInfinite() && !city.longitude.isNaN() && city.longitude in -180.0..180.0)
        // An invalid zone makes ZoneId.of throw before anything is saved.
        ZoneId.of(city.zone)
        return AlarmScheduler.serialized {
            // Alarm diarahkan ke kota tetap dan revision dibuat dalam commit yang sama sebelum reschedule.
            store.save(settings().copy(city = city, locatedAt = 0L, locationAccuracy = 0f)) {
                putString("fixed_location", encode(city))
                putString("location_mode", LocationMode.FIXED.name)
                putLong("location_generation", generation() + 1)
                putLong("location_revision", revision() + 1)
                putString("location_status", "Kota tetap: ${city.name} (${city.zone}).")
                putString("location_zone_source", "fixed")
                putLong("location_applied_at", System.currentTimeMillis())
            }
            reconcileTravel()
            // The method returns the result of rebuilding the alarms.
            AlarmScheduler(context).rebuild()
        } }
    }
    private fun encode(city: City): String = JSONObject().put("name", city.name)
        .put("lat", city.latitude).put("lon", city.longitude).put("zone", city.zone).toString()
}
