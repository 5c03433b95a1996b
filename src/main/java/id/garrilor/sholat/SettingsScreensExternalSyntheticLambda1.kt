package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId

// Passes the captured arguments on to ReadinessScreen; the last three were the compiler's change flags.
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
) {
    /**
     * The first sixteen captured values are forwarded by position. The nine
     * Function0 fields share one type, so swapping any two still compiles but wires each callback
     * to the wrong action.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(): Unit =
        ReadinessScreen(
            `f$0`, `f$1` as List<Pair<String, Long>>, `f$2`, `f$3`, `f$4`, `f$5`, `f$6` as () -> Unit,
            `f$7` as () -> Unit, `f$8` as () -> Unit, `f$9` as () -> Unit, `f$10` as () -> Unit,
            `f$11` as () -> Unit, `f$12` as () -> Unit, `f$13` as () -> Unit, `f$14` as () -> Unit, `f$15`,
        )
}
