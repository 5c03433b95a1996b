/*
 * Handles travel location broadcasts registered by TravelLocationRegistration, plus boot and
 * app-update broadcasts, through a new LocationModeController for each call. A location fix goes
 * to acceptBackground along with the generation read from the intent's data URI. A broadcast
 * carrying neither a fix nor a provider-enabled flag, and every boot or package-replaced
 * broadcast, leads to reconcileTravel.
 */
package id.garrilor.sholat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build

class TravelLocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val controller = LocationModeController(context)
        when (intent.action) {
            TravelLocationRegistration.ACTION -> {
                val generation = intent.data?.lastPathSegment?.toLongOrNull() ?: return
                @Suppress("DEPRECATION")
                val location = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location::class.java)
                } else {
                    intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)
                }
                if (location != null) controller.acceptBackground(generation, location) else {
                    // Without a coordinate and without a provider-state change,
                    // settle the saved travel decision.
                    if (!intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) controller.reconcileTravel()
                }
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED ->
                controller.reconcileTravel()
        }
    }
}
