// Stands in for the phone's media provider (authority "media"), which Robolectric lacks: each row
// inserted into MediaStore (e.g. Downloads) becomes a file in target/downloads, served by openFile.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * Unlike Android's media provider, query gives null, update and delete do nothing and return 0,
 * and each row keeps only its file and MIME type.
 */
class Downloads : ContentProvider() {
    private val rows = mutableMapOf<Long, Pair<File, String?>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download"
        rows[id] = File(folder.apply { mkdirs() }, "$id-$name") to values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows[ContentUris.parseId(uri)]?.first ?: throw java.io.FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = rows[ContentUris.parseId(uri)]?.second
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        val folder = File("target/downloads")

        fun install() {
            folder.deleteRecursively()
            Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        }
    }
}
