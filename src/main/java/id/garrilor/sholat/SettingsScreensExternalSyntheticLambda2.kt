package id.garrilor.sholat

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Passes the captured arguments, the composer and the change flags on to the lambda body in SettingsScreensKt.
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
) : Function2<Composer, Int, Unit> {
    /**
     * Values are forwarded strictly by position. Several neighbours share a type (the String
     * pairs, the Function0 run, the trailing Ints), so a reordering would compile yet pass values
     * to the wrong parameters.
     */
    override fun invoke(composer: Composer, changed: Int): Unit =
        SettingsScreensKt.`$r8$lambda$6u98aIpjFUNy_85tFG5n79YuNk4`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`,
            `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, changed
        )
}
