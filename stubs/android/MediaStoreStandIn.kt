/*
 * Stand-in for the system media store (Android's MediaProvider), NOT the real one: a ContentProvider
 * for the "media" authority, which Robolectric does not provide. An item inserted into a collection
 * (content://media/<volume>/audio/media, MediaStore.Downloads' …/downloads, …) is kept as a file
 * under the shared storage directory at RELATIVE_PATH/DISPLAY_NAME (a taken name gets " (1)" as in
 * the real store); its rows live in memory. insert, query (a projection and "column = ?" /
 * "column LIKE ?" conditions joined by AND), update, delete and openFile answer the way
 * MediaRecorder's callers (core/archive) and ApiDownloader use them. Used by the tests and
 * AppLauncher (tools/run-app.sh) through MediaStoreStandIn.register(); nothing in src/main knows it.
 */
package com.welderio.meetingrecorder.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    private class Row(val collection: String, val values: ContentValues) {
        val file get() = File(Environment.getExternalStorageDirectory(),
            values.getAsString(MediaColumns.RELATIVE_PATH) + values.getAsString(MediaColumns.DISPLAY_NAME))

        fun column(name: String): Any? = when (name) {
            MediaColumns.SIZE -> file.length()
            MediaColumns.DATE_MODIFIED -> file.lastModified() / 1000
            MediaColumns.DATA -> file.absolutePath
            else -> values.get(name)
        }
    }

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val collection = collectionOf(uri)
        val row = Row(collection, ContentValues(values ?: ContentValues()))
        val dir = (row.values.getAsString(MediaColumns.RELATIVE_PATH)
            ?: DEFAULT_DIRS[collection.substringBefore('/')] ?: Environment.DIRECTORY_DOWNLOADS).trimEnd('/') + "/"
        val wanted = row.values.getAsString(MediaColumns.DISPLAY_NAME) ?: "item"
        val taken = rows.values.map { it.file.absolutePath }.toSet()
        val name = generateSequence(0) { it + 1 }.map { n ->
            if (n == 0) wanted else wanted.substringBeforeLast('.') + " ($n)" + wanted.removePrefix(wanted.substringBeforeLast('.'))
        }.first { candidate -> File(Environment.getExternalStorageDirectory(), dir + candidate).let { !it.exists() && it.absolutePath !in taken } }
        val id = nextId++
        row.values.apply {
            put(MediaColumns._ID, id)
            put(MediaColumns.RELATIVE_PATH, dir)
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        }
        row.file.apply { parentFile?.mkdirs() }.createNewFile()
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: ALL_COLUMNS
        return MatrixCursor(columns).apply {
            select(uri, selection, args).forEach { row -> addRow(columns.map { row.column(it) }) }
        }
    }

    @Synchronized override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        select(uri, selection, args).onEach { it.values.putAll(values ?: ContentValues()) }.size

    @Synchronized override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        select(uri, selection, args).onEach { row ->
            row.file.delete()
            rows.values.remove(row)
        }.size

    @Synchronized override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = select(uri, null, null).firstOrNull() ?: throw FileNotFoundException("no media item $uri")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized override fun getType(uri: Uri): String? = select(uri, null, null).firstOrNull()?.values?.getAsString(MediaColumns.MIME_TYPE)

    /** The rows of the uri's collection (or its one item) that meet every "column = ?" / "column LIKE ?". */
    private fun select(uri: Uri, selection: String?, args: Array<String>?): List<Row> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val conditions = selection?.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).orEmpty().mapIndexed { i, condition ->
            val (column, operator) = Regex("(\\w+)\\s*(=|LIKE)\\s*\\?", RegexOption.IGNORE_CASE).matchEntire(condition.trim())
                ?.destructured ?: throw IllegalArgumentException("unsupported selection: $selection")
            val arg = args!![i]
            val pattern = if (operator == "=") Regex(Regex.escape(arg))
            else Regex(Regex.escape(arg).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), RegexOption.IGNORE_CASE)
            column to pattern
        }
        return rows.filter { (rowId, row) -> row.collection == collectionOf(uri) && (id == null || id == rowId) }.values
            .filter { row -> conditions.all { (column, pattern) -> pattern.matches(row.column(column)?.toString().orEmpty()) } }
    }

    /** "audio/media" for content://media/external_primary/audio/media[/7]: the path past the volume, without an id. */
    private fun collectionOf(uri: Uri): String =
        uri.pathSegments.drop(1).let { if (it.lastOrNull()?.toLongOrNull() != null) it.dropLast(1) else it }.joinToString("/")

    companion object {
        private val DEFAULT_DIRS = mapOf("audio" to Environment.DIRECTORY_MUSIC, "images" to Environment.DIRECTORY_PICTURES,
            "video" to Environment.DIRECTORY_MOVIES)
        private val ALL_COLUMNS = arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH,
            MediaColumns.IS_PENDING, MediaColumns.SIZE, MediaColumns.DATE_ADDED, MediaColumns.DATE_MODIFIED, MediaColumns.DATA)

        /** Registers a fresh media store for the running Robolectric test (before the app first uses it). */
        fun register(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }
}
