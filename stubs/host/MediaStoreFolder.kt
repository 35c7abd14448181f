/*
 * Stand-in for Android's media store, which Robolectric does not serve: a ContentProvider for the
 * "media" authority over a folder on disk that stands for the phone's shared storage. Its audio,
 * video and images collections list the files of that type (by name) with the media columns;
 * update moves a file to the RELATIVE_PATH and DISPLAY_NAME given, and files open for reading.
 * MediaStore.createWriteRequest gets a pending intent standing for the host's consent screen,
 * which the test answers.
 * register() puts it in place for the start and the tests.
 */
package host

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric

class MediaStoreFolder : ContentProvider() {
    override fun onCreate() = true

    /** "audio", "video" or "images" for a file, by its name; null for others. */
    private fun collection(f: File) = when (URLConnection.guessContentTypeFromName(f.name)?.substringBefore('/')) {
        "audio" -> "audio"; "video" -> "video"; "image" -> "images"; else -> null
    }

    private fun idOf(f: File) = ids.entries.firstOrNull { it.value == f }?.key ?: (ids.size + 1L).also { ids[it] = f }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val c = MatrixCursor(projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME))
        root.walk().filter { it.isFile && collection(it) == uri.pathSegments[1] }.sorted().forEach { f ->
            val folder = f.parentFile!!.relativeTo(root).path
            c.newRow().add(MediaColumns._ID, idOf(f)).add(MediaColumns.DISPLAY_NAME, f.name)
                .add(MediaColumns.RELATIVE_PATH, if (folder.isEmpty()) null else "$folder/").add(MediaColumns.SIZE, f.length())
                .add(MediaColumns.DATE_MODIFIED, f.lastModified() / 1000).add(MediaColumns.VOLUME_NAME, "external_primary")
        }
        return c
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        val from = ids[id] ?: return 0
        val to = File(File(root, values!!.getAsString(MediaColumns.RELATIVE_PATH)), values.getAsString(MediaColumns.DISPLAY_NAME))
        to.parentFile!!.mkdirs()
        if (to.exists() || !from.renameTo(to)) return 0
        ids[id] = to
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(ids.getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent("android.provider.action.MEDIA_WRITE"), PendingIntent.FLAG_IMMUTABLE))
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        lateinit var root: File
        private val ids = mutableMapOf<Long, File>()

        fun register(folder: File) {
            root = folder
            ids.clear()
            Robolectric.buildContentProvider(MediaStoreFolder::class.java).create("media")
        }
    }
}
