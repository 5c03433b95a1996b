package id.garrilor.sholat

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId

// Passes the captured arguments, the composer and the change flags on to the lambda body in SettingsScreensKt.
class SettingsScreensExternalSyntheticLambda1(
    @JvmField val `f$0`: Readiness,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: ZoneId,
    @JvmField val `f$3`: Instant,
    @JvmField val `f$4`: Long,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function0<*>,
    @JvmField val `f$13`: Function0<*>,
    @JvmField val `f$14`: Function0<*>,
    @JvmField val `f$15`: Modifier,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int,
    @JvmField val `f$18`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Nineteen captured values are forwarded by position, then composer and changed. The nine
     * Function0 fields share one type, so swapping any two still compiles but wires each callback
     * to the wrong action.
     */
    override fun invoke(composer: Composer, changed: Int): Unit =
        SettingsScreensKt.`$r8$lambda$Et0Yoix9jDCqcjdo1urZyroNA3A`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
            `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, composer, changed
        )
}
