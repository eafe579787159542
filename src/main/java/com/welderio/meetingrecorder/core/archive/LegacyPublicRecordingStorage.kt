/*
 * Stores and lists recordings in a shared public folder with plain File I/O, gated by runtime
 * storage permissions. put copies a source stream into a name that does not clash with existing
 * files and reports the stored name, absolute path and byte count. listAll reads the same folder
 * back as PublicRecording items. Both methods resolve the folder through publicDirectory, so a
 * file put stores with an ".m4a" name is one listAll later returns.
 */
package com.welderio.meetingrecorder.core.archive

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 旧版基于 File 的公共录音存储。
 * 写入需要 WRITE_EXTERNAL_STORAGE，列举需要 READ_EXTERNAL_STORAGE。
 * 通过 Environment.getExternalStoragePublicDirectory("Recordings")/MeetingRecorder 存取。
 */
class LegacyPublicRecordingStorage(
    private val context: Context,
) : PublicRecordingStorage {

    override fun put(fileName: String, openSource: () -> InputStream): PutResult {
        val writePermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            return PutResult.Failed("未授权公共存储写入权限")
        }

        // Declared outside the try so the catch can delete it; it stays null if the failure
        // happens before a file name is chosen.
        var target: File? = null
        return try {
            val dir = publicDirectory()
            // The mkdirs result is not checked; if the folder cannot be made, opening the output
            // stream throws and the catch returns Failed.
            dir.mkdirs()
            // listFiles returns null when the folder cannot be read, which becomes an empty set of
            // taken names.
            val taken = dir.listFiles()?.map { it.name }?.toSet().orEmpty()
            val resolvedName = PublicStorageLogic.uniqueNameIn(taken, fileName)
            target = File(dir, resolvedName)
            // copyTo returns the number of bytes copied, and both use blocks close their streams
            // even if the copy throws.
            val sizeBytes =
                openSource().use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
            PutResult.Stored(
                actualName = target.name,
                sourceUri = target.absolutePath,
                sizeBytes = sizeBytes,
            )
        } catch (error: Exception) {
            // A partly copied file is removed, so it is never listed as a recording.
            target?.delete()
            // When the exception has no message, the exception class name is shown instead.
            PutResult.Failed("公共存储写入失败：${error.message ?: error.javaClass.simpleName}")
        }
    }

    override fun listAll(): List<PublicRecording> {
        val readPermission =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        // Without read permission an empty list is returned instead of a failure.
        if (readPermission != PackageManager.PERMISSION_GRANTED) return emptyList()
        // Only regular files ending in lowercase ".m4a" are listed. lastModified fills
        // lastModifiedEpochMs.
        return publicDirectory()
            .listFiles { file -> file.isFile && file.name.endsWith(".m4a") }
            ?.map { file ->
                PublicRecording(
                    fileName = file.name,
                    lastModifiedEpochMs = file.lastModified(),
                    sizeBytes = file.length(),
                    sourceUri = file.absolutePath,
                )
            }
            ?: emptyList()
    }

    private fun publicDirectory(): File {
        val publicRoot = Environment.getExternalStoragePublicDirectory("Recordings")
        return File(publicRoot, "MeetingRecorder")
    }
}
