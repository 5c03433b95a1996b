package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Passes the captured arguments on to SettingsScreen; the last three were the compiler's change flags.
class SettingsScreensExternalSyntheticLambda2(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: Readiness,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: RamadanMonth,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function0<*>,
    @JvmField val `f$14`: Modifier,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int,
) {
    /**
     * Values are forwarded strictly by position. Several neighbours share a type (the String
     * pairs, the Function0 run, the trailing Ints), so a reordering would compile yet pass values
     * to the wrong parameters.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(): Unit =
        SettingsScreen(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7` as () -> Unit, `f$8` as () -> Unit,
            `f$9` as () -> Unit, `f$10` as () -> Unit, `f$11` as () -> Unit, `f$12` as (Int) -> Unit,
            `f$13` as () -> Unit, `f$14`,
        )
}
