package id.garrilor.sholat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Passes the captured arguments on to SoundAlarmScreen; the last two were the compiler's change flags.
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
) {
    /**
     * Fields are passed in declaration order. The target reads them by position, so reordering
     * fields would hand values to the wrong parameters.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(): Unit =
        SoundAlarmScreen(
            `f$0`, `f$1` as List<ScheduleItem>, `f$2`, `f$3`, `f$4`, `f$5`, `f$6` as () -> Unit,
            `f$7` as (String) -> Unit, `f$8` as (Preferences) -> Unit, `f$9`,
        )
}
