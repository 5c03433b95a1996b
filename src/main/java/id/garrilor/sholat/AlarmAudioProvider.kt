/*
 * Exposes the current alarm sound to other apps as a read-only content URI. Only
 * FallbackAlert.soundUri is accepted. Both openFile and query resolve it through selectedFile,
 * which returns the selected audioFile or, when that file is absent, a WAV copied from a raw
 * resource into filesDir. Every write operation throws.
 */
package id.garrilor.sholat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class AlarmAudioProvider : ContentProvider() {
    /**
     * There is no setup to do; the files are resolved on each request.
     */
    override fun onCreate() = true
    private fun selectedFile(uri: Uri): File {
        val context = requireNotNull(context)
        if (uri != FallbackAlert.soundUri(context)) throw FileNotFoundException("Unknown audio URI")
        val selected = SettingsStore(context).audioFile
        if (selected.exists()) return selected
        // The fallback is copied only when it is missing, so later requests reuse the same file.
        return File(context.filesDir, "fallback_alarm.wav").also { target ->
            if (!target.exists()) context.resources.openRawResource(R.raw.fallback_alarm).use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
        }
    }
    override fun getType(uri: Uri) = "audio/*"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "rw", is refused.
        if (mode != "r") throw FileNotFoundException("Read only")
        return ParcelFileDescriptor.open(selectedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("Read only")
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val file = selectedFile(uri)
        // With no projection given, the result holds the name and size, which lets callers show
        // and size the stream.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> "alarm.audio"
                    // This is the length of whichever file selectedFile resolved; columns not
                    // handled here get null.
                    OpenableColumns.SIZE -> file.length()
                    else -> null
                }
            })
        }
    }
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int = throw UnsupportedOperationException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Read only")
}
