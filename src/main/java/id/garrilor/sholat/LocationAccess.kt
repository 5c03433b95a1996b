/*
 * Captures location access in one snapshot: whether foreground or background permission is granted
 * and whether device location is switched on. The companion's read builds it from current
 * permission checks and the location manager.
 */
package id.garrilor.sholat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

data class LocationAccess(
    val foreground: Boolean,
    val background: Boolean,
    val enabled: Boolean,
) {
    companion object {
        private fun readGranted(context: Context, name: String): Boolean =
            ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED

        fun read(context: Context): LocationAccess {
            val coarse = readGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Either coarse or fine permission counts as foreground; fine is checked only when
            // coarse is missing.
            val foreground = coarse || readGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
            // Background access requires foreground. Below Android Q there is no separate
            // background permission, so foreground alone suffices there.
            val background = foreground &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                        readGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            val enabled = LocationManagerCompat.isLocationEnabled(
                context.getSystemService(LocationManager::class.java)
            )
            return LocationAccess(foreground, background, enabled)
        }
    }
}
