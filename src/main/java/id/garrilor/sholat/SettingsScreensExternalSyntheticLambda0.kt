package id.garrilor.sholat

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Passes the captured arguments, the composer and the change flags on to the lambda body in SettingsScreensKt.
class SettingsScreensExternalSyntheticLambda0(
    @JvmField val `f$0`: Preferences,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: ImsakItem,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Modifier,
    @JvmField val `f$10`: Int,
    @JvmField val `f$11`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Fields are passed in declaration order, then the composer and change flags. The target reads
     * them by position, so reordering fields would hand values to the wrong parameters.
     */
    override fun invoke(composer: Composer, changed: Int): Unit =
        SettingsScreensKt.`$r8$lambda$QRFC0XR_aY1A27s6AvaAIEazH4Q`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`,
            composer, changed
        )
}
