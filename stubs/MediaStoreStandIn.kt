/*
 * Unlike the device's MediaStore, rows live only in memory and the files under filesDir are left
 * empty until written.
 */
package dev.eltator.huaweitriplogger

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stand-in for the device's MediaStore provider, which Robolectric lacks: each inserted row is a
 * file in the app's files folder, opened, updated, listed and deleted through the resolver.
 */
class MediaStoreStandIn : ContentProvider() {
    private val rows = linkedMapOf<Long, ContentValues>()

    private fun file(uri: Uri) = File(requireNotNull(context).filesDir, "media-store/${ContentUris.parseId(uri)}")

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = (rows.keys.maxOrNull() ?: 0L) + 1
        rows[id] = ContentValues(values ?: ContentValues())
        val inserted = ContentUris.withAppendedId(uri, id)
        file(inserted).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(0))
        return inserted
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        file(uri).delete()
        return if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0
    }

    /**
     * Unlike the real provider, projection, selection, arguments and sort order are all ignored,
     * so every row comes back with these four columns.
     */
    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING
        )
        return MatrixCursor(columns).apply {
            rows.forEach { (id, row) -> addRow(listOf<Any?>(id) + columns.drop(1).map { row.get(it) }) }
        }
    }

    override fun getType(uri: Uri) = "application/octet-stream"
}
