/*
 * Each facade owns one RecordingArchiveStore. Its suspending members stay suspending, while
 * loadAll, exists and openAudio run synchronously on the caller's thread, so callers must pick a
 * suitable thread for those three. The facade passes arguments through and returns results
 * unchanged.
 */
package com.welderio.meetingrecorder.core.network

import android.content.Context

import com.welderio.meetingrecorder.core.archive.ArchiveEntry
import com.welderio.meetingrecorder.core.archive.RecordingArchiveStore

import java.io.File
import java.io.InputStream

/**
 * 归档存储门面。
 *
 * 门面层只做薄代理，全部转发给内部的 [RecordingArchiveStore]。
 */
class ArchiveStoreFacade(context: Context) {

    private val store = RecordingArchiveStore(context)

    /** 同步读取全部归档条目。 */
    fun loadAll(): List<ArchiveEntry> = store.loadEntries()

    suspend fun archive(file: File, durationMs: Long): ArchiveEntry =
        store.archive(file, durationMs)

    suspend fun markSubmitted(entryId: String, taskNo: String, statusSnapshot: String) =
        store.markSubmitted(entryId, taskNo, statusSnapshot)

    suspend fun updateTaskSnapshot(entryId: String, statusRaw: String) =
        store.updateTaskSnapshot(entryId, statusRaw)

    suspend fun delete(entryId: String) = store.delete(entryId)

    suspend fun migrateLegacyFiles() = store.migrateLegacyFiles()

    fun exists(entry: ArchiveEntry): Boolean = store.exists(entry)

    /**
     * A non-null stream belongs to the caller, who must close it.
     */
    fun openAudio(entry: ArchiveEntry): InputStream? = store.openAudio(entry)

    suspend fun recoverOrphans(files: List<File>) =
        store.recoverOrphans(files)
}
