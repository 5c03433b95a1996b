package id.garrilor.sholat

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** Imports the picked audio through the activity and returns its message. */
internal class AudioImporter(
    private val activity: MainActivity,
    private val uri: Uri,
    private val store: SettingsStore,
) : suspend (CoroutineScope) -> String {
    /**
     * The scope is unused; whichever dispatcher the caller runs on does the import.
     */
    override suspend fun invoke(scope: CoroutineScope): String = activity.importAudio(uri, store)
}
