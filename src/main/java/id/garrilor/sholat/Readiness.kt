/*
 * Gathers alarm-readiness checks and turns them into an Indonesian status line.
 */
package id.garrilor.sholat


data class Readiness(
    val exact: Boolean,
    val notifications: Boolean,
    val volume: Int,
    val doNotDisturbOff: Boolean,
    val batteryExempt: Boolean,
    val scheduleError: String?,
    val autoStart: Boolean = false,
) {
    /**
     * Battery exemption, Do Not Disturb and auto-start play no part in this. Only exact alarms,
     * notifications, positive volume and the absence of a schedule error count.
     */
    val ready get() = exact && notifications && volume > 0 && scheduleError == null
    val summary get() = when {
        ready -> "Siap. Jalankan tes untuk memeriksa suaranya."
        // A schedule error is shown instead of the list of missing items.
        scheduleError != null -> scheduleError
        else -> "Perlu dicek: " + listOfNotNull(
            "izin alarm".takeUnless { exact },
            "notifikasi".takeUnless { notifications },
            "volume alarm".takeIf { volume == 0 },
        ).joinToString(", ")
    }
}
