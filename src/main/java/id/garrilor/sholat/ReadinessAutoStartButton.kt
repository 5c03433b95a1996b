package id.garrilor.sholat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Wraps the auto-start action in a TextButton whose content is a shared lambda, so only
 * onAutoStart differs between instances.
 */
internal class ReadinessAutoStartButton(
    private val onAutoStart: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1890212237, changed, -1,
                    "id.garrilor.sholat.ReadinessScreen.<anonymous>.<anonymous>.<anonymous> (SettingsScreens.kt:162)"
                )
            }
            // onAutoStart is passed on unchanged, and each click runs it directly.
            TextButton(
                onClick = onAutoStart,
                content = `ComposableSingletons$SettingsScreensKt`.INSTANCE.`getLambda_7$app_release`(),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
