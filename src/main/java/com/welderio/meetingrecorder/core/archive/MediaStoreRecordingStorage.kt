/*
 * Saves recordings into the shared audio collection on the primary external volume and lists them
 * back. put inserts a row marked pending under the relative path from relativePath(), copies the
 * source stream into it, then reads back the stored name and clears the pending mark. If any step
 * fails, or the copy writes nothing, put deletes the row and returns PutResult.Failed. listAll
 * queries rows whose relative path starts with the same prefix and returns an empty list on any
 * error.
 */
package com.welderio.meetingrecorder.core.archive

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.InputStream

/**
 * Android 10+(API 29)的公共存储实现：经 [MediaStore] 入库并写入 `Recordings/MeetingRecorder/`。
 */
class MediaStoreRecordingStorage(private val context: Context) : PublicRecordingStorage {

    override fun put(fileName: String, openSource: () -> InputStream): PutResult {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Audio.Media.MIME_TYPE, PublicRecordingStorage.AUDIO_MIME)
            put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath())
            // 「写入中」标记，写完后置为 0。
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        // A null result means no row was created, so there is nothing to delete before returning
        // Failed.
        val uri = resolver.insert(MediaStore.Audio.Media.getContentUri("external_primary"), values)
            ?: return PutResult.Failed("无法创建公共存储条目")
        return try {
            // The return inside run exits put itself, after removing the pending row so no
            // unwritten entry is left behind.
            val output = resolver.openOutputStream(uri) ?: run {
                resolver.delete(uri, null, null)
                return PutResult.Failed("无法写入公共存储内容")
            }
            // The outer use closes the output and the inner use closes the source stream, as the
            // interface contract requires; copyTo's byte count becomes written.
            val written = output.use { stream ->
                val copied =
                    openSource().use { it.copyTo(stream) }
                stream.flush()
                copied
            }
            // A zero-byte copy counts as failure, and its row is deleted rather than left as an
            // empty entry.
            if (written <= 0L) {
                resolver.delete(uri, null, null)
                return PutResult.Failed("公共存储写入为空")
            }
            // The name the provider stored can differ from the requested one, so it is read back;
            // fileName is used only if that query yields nothing.
            val actualName = queryDisplayName(resolver, uri) ?: fileName
            val finish = ContentValues().apply {
                put(MediaStore.Audio.Media.IS_PENDING, 0)
            }
            // The pending flag is cleared only after the bytes are fully written, which marks the
            // entry as finished.
            resolver.update(uri, finish, null, null)
            PutResult.Stored(
                actualName = actualName,
                sourceUri = uri.toString(),
                sizeBytes = written,
            )
        } catch (e: Exception) {
            // runCatching stops a failing delete from throwing out of the catch block, so the
            // original exception still supplies the message.
            runCatching { resolver.delete(uri, null, null) }
            PutResult.Failed("公共存储写入失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    override fun listAll(): List<PublicRecording> {
        return try {
            val resolver = context.contentResolver
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.SIZE,
            )
            // The trailing % in the argument matches the folder and anything beneath it, for
            // example "Recordings/MeetingRecorder/" and "Recordings/MeetingRecorder/sub/".
            val selection = "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
            val args = arrayOf(relativePath() + "%")
            val cursor = resolver.query(
                MediaStore.Audio.Media.getContentUri("external_primary"),
                projection, selection, args, null,
            ) ?: return emptyList()
            cursor.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val modCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                val sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val base = MediaStore.Audio.Media.getContentUri("external_primary")
                val out = mutableListOf<PublicRecording>()
                while (c.moveToNext()) {
                    val recName = c.getString(nameCol)
                    // DATE_MODIFIED is in seconds; it is scaled to milliseconds below, so 1700
                    // becomes 1,700,000.
                    val recModSec = c.getLong(modCol)
                    val recSize = c.getLong(sizeCol)
                    val recId = c.getLong(idCol)
                    // Each row's URI is the collection URI with its _ID appended, the same form
                    // insert returns.
                    val recUri = ContentUris.withAppendedId(base, recId).toString()
                    out.add(
                        PublicRecording(
                            fileName = recName,
                            lastModifiedEpochMs = recModSec * 1000L,
                            sizeBytes = recSize,
                            sourceUri = recUri,
                        ),
                    )
                }
                out
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? =
        try {
            resolver.query(
                uri,
                arrayOf(MediaStore.Audio.Media.DISPLAY_NAME), null, null, null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Exception) {
            null
        }

    /**
     * Ends with a slash, giving "Recordings/MeetingRecorder/"; both the insert value and the LIKE
     * prefix use it.
     */
    private fun relativePath(): String {
        return "${PublicRecordingStorage.PUBLIC_RECORDINGS_ROOT}/${PublicRecordingStorage.PUBLIC_DIR_NAME}/"
    }
}
