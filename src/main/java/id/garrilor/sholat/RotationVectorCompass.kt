/*
 * Supplies compass headings from the rotation-vector sensor. start registers a listener that turns
 * each sensor event into an azimuth in degrees, corrected for screen rotation, and passes it with
 * the accuracy to the callback. The returned lambda unregisters the listener; null means there is
 * no sensor or registration failed.
 */
package id.garrilor.sholat

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager

object RotationVectorCompass : Compass {
    override fun start(context: Context, onReading: (Double?, Int) -> Unit): (() -> Unit)? {
        val manager = context.getSystemService(SensorManager::class.java)
        // Without a rotation-vector sensor, nothing is registered and start returns null.
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return null
        // Last azimuth, kept so an accuracy change can be reported with the latest heading; it
        // stays null until the first successfully remapped event.
        var azimuth: Double? = null
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val rotation = FloatArray(9)
                val remapped = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                val display = context.getSystemService(WindowManager::class.java).defaultDisplay
                // Remap the axes so the heading follows the current screen rotation.
                val axes = when (display.rotation) {
                    Surface.ROTATION_90 -> SensorManager.AXIS_Y to
                        SensorManager.AXIS_MINUS_X
                    Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to
                        SensorManager.AXIS_MINUS_Y
                    Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to
                        SensorManager.AXIS_X
                    else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                }
                // If remapping fails the event is dropped, leaving the azimuth and the callback
                // untouched.
                if (!SensorManager.remapCoordinateSystem(
                        rotation,
                        axes.first,
                        axes.second,
                        remapped
                    )
                ) return
                val orientation = FloatArray(3)
                SensorManager.getOrientation(remapped, orientation)
                // getOrientation gives azimuth in radians from -π to π, so π/2 becomes 90.0 and
                // headings run from -180 to 180, not 0 to 360.
                azimuth = Math.toDegrees(orientation[0].toDouble())
                onReading(azimuth, event.accuracy)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) =
                onReading(azimuth, accuracy)
        }
        val registered = manager.registerListener(
            listener,
            sensor,
            SensorManager.SENSOR_DELAY_UI
        )
        return if (registered) ({ manager.unregisterListener(listener) }) else null
    }
}
