package com.welderio.meetingrecorder.core.archive

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** 本地录音归档（.m4a 存于公开录音目录，元数据索引持久化到内部 index.json）。 */
class RecordingArchiveStore(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Keeps the application context instead of the one passed in, so the store never holds a
     * shorter-lived context.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Created at construction so that later renames and index writes into it have a parent
     * directory.
     */
    private val directory: File = File(context.filesDir, "recordings").apply { mkdirs() }
    private val indexFile: File = File(directory, "index.json")
    private val publicStorage = PublicRecordingStorage.of(context)

    private val mutex = Mutex()

    /** 返回内部归档目录（存放索引与旧版文件）。 */
    fun archiveDirectory(): File = directory

    /**
     * Can write to disk: if the index is missing or corrupt, readEntries rebuilds it and persists
     * the result.
     */
    fun loadEntries(): List<ArchiveEntry> = readEntries()

    /**
     * 把引擎录下的临时 [file] 归档：写入公开录音目录成功后删除临时文件，否则移入内部归档目录；
     * 登记时长和大小并按时间倒序索引。
     */
    suspend fun archive(file: File, durationMs: Long): ArchiveEntry = mutex.withLock {
        withContext(ioDispatcher) {
            val displayName = "录音-${System.currentTimeMillis()}.m4a"
            // The public name may differ from displayName, so the entry uses result.actualName as
            // both id and file name.
            val result = publicStorage.put(displayName) { file.inputStream() }
            val entry: ArchiveEntry = when (result) {
                is PutResult.Stored -> {
                    // The copy now lives in public storage, so the engine's temporary file is
                    // removed.
                    file.delete()
                    ArchiveEntry(result.actualName, result.actualName, System.currentTimeMillis(),
                                 durationMs, result.sizeBytes, sourceUri = result.sourceUri)
                }
                is PutResult.Failed -> {
                    // 公开目录写入失败：保持内部归档。
                    val target = uniqueTargetFile()
                    // Its sourceUri stays null, so openAudio, exists and deleteStored find this
                    // file by name in the internal directory.
                    file.renameTo(target)
                    ArchiveEntry(target.name, target.name, System.currentTimeMillis(),
                                 durationMs, target.length())
                }
            }
            // Without an index, readEntries rebuilds it from the files, the one just stored among them.
            persist(ArchiveLogic.sortedNewestFirst(readEntries().filterNot { it.id == entry.id } + entry))
            entry
        }
    }

    /** 任务创建成功后打上 taskNo（并顺带登记初始进度）。 */
    suspend fun markSubmitted(entryId: String, taskNo: String, taskStatusSnapshot: String) =
        mutex.withLock {
            // Read-modify-write of the whole index under the mutex, so concurrent markSubmitted
            // and updateTaskSnapshot calls cannot overwrite each other's changes.
            withContext(ioDispatcher) {
                persist(
                    ArchiveLogic.markSubmitted(
                        readEntries(), entryId, taskNo, System.currentTimeMillis(), taskStatusSnapshot,
                    ),
                )
            }
        }

    /** 刷新归档条目所属任务的进度快照。 */
    suspend fun updateTaskSnapshot(entryId: String, statusRaw: String) = mutex.withLock {
        withContext(ioDispatcher) {
            persist(ArchiveLogic.updateSnapshot(readEntries(), entryId, statusRaw))
        }
    }

    /** 本地删除（同步删除归档文件）。 */
    suspend fun delete(entryId: String) = mutex.withLock {
        withContext(ioDispatcher) {
            val current = readEntries()
            // runCatching keeps a failed file or content delete from blocking the index update, so
            // the entry is removed either way.
            current.find { it.id == entryId }?.let { runCatching { deleteStored(it) } }
            persist(ArchiveLogic.remove(current, entryId))
        }
    }

    /** 打开归档音频；若归档被删或无法打开则返回 null。 */
    fun openAudio(entry: ArchiveEntry): InputStream? = try {
        when {
            entry.sourceUri?.startsWith("content://") == true ->
                appContext.contentResolver.openInputStream(Uri.parse(entry.sourceUri))
            entry.sourceUri != null -> FileInputStream(File(entry.sourceUri))
            else -> FileInputStream(File(directory, entry.fileName))
        }
    } catch (_: Exception) {
        null
    }

    fun exists(entry: ArchiveEntry): Boolean {
        val src = entry.sourceUri
        return when {
            src?.startsWith("content://") == true -> contentEntryExists(src)
            src != null -> File(src).exists()
            else -> File(directory, entry.fileName).exists()
        }
    }

    /**
     * 把留在引擎目录的非空孤儿 .m4a 纳入归档；单个文件失败不影响其余。
     */
    suspend fun recoverOrphans(engineTmpFiles: List<File>) {
        // Missing or zero-length files are skipped. Each orphan goes through archive, which takes
        // the mutex itself, so this method holds no lock of its own.
        engineTmpFiles.filter { it.exists() && it.length() > 0L }.forEach { orphan ->
            runCatching { archive(orphan, durationOfRef(orphan.absolutePath, orphan.name)) }
        }
    }

    /**
     * 把内部归档目录下的历史 .m4a 封存到公开目录，并回填时长/大小/sourceUri。
     * 同一 id 的条目会原地刷新。
     */
    suspend fun migrateLegacyFiles() = mutex.withLock {
        withContext(ioDispatcher) {
            directory.listFiles { f -> f.isFile && f.name.endsWith(".m4a") }?.toList().orEmpty()
                .forEach { file ->
                    val existing = readEntries().firstOrNull { it.id == file.name }
                    // An entry that already has a sourceUri lives in public storage and is left
                    // alone.
                    if (existing?.sourceUri != null) return@forEach // 已迁移
                    // A positive stored duration is kept; otherwise the file itself is probed,
                    // which yields 0 if it cannot be read.
                    val duration = existing?.takeIf { it.durationMs > 0L }?.durationMs
                        ?: durationOfRef(file.absolutePath, file.name)
                    val displayName = file.name // 保留原文件名作公开文件名
                    val result = publicStorage.put(displayName) { file.inputStream() }
                    if (result is PutResult.Stored) {
                        file.delete()
                        val base = existing ?: ArchiveEntry(
                            result.actualName,
                            result.actualName,
                            file.lastModified(),
                        )
                        // The id becomes the public actualName, which may differ from the old file
                        // name.
                        val updated = base.copy(
                            id = result.actualName, fileName = result.actualName,
                            durationMs = duration, fileSizeBytes = result.sizeBytes,
                            sourceUri = result.sourceUri,
                        )
                        // Drops the old entry by the old name (file.name), so a renamed entry does
                        // not appear twice.
                        val others = readEntries().filterNot { it.id == file.name }
                        persist(ArchiveLogic.sortedNewestFirst(others + updated))
                    }
                }
        }
    }

    private fun readEntries(): List<ArchiveEntry> {
        val parsed: List<ArchiveEntry>? = try {
            if (indexFile.exists()) {
                // Any read or parse failure, like a missing file, yields null and so leads to a
                // rebuild instead of an exception.
                Json.decodeFromString(
                    ListSerializer(ArchiveEntry.serializer()),
                    indexFile.readText(),
                )
            } else null
        } catch (_: Exception) {
            null
        }
        val entries = parsed ?: rebuildEntriesFromDirectory()
        // Only a rebuilt list is written back, so the next read parses instead of scanning the
        // directories again.
        if (parsed == null) persist(entries)
        return ArchiveLogic.sortedNewestFirst(entries)
    }

    private fun uniqueTargetFile(): File {
        var collision = 0
        while (true) {
            // The clock is read again on every try. For example, if 录音-T.m4a exists, the next try
            // is 录音-T2-1.m4a, where T2 is the new reading.
            val name = "录音-${System.currentTimeMillis()}${
                if (collision == 0) "" else "-$collision"
            }.m4a"
            val file = File(directory, name)
            if (file.exists().not()) return file
            collision += 1
        }
    }

    private fun persist(entries: List<ArchiveEntry>) {
        // The whole list is written to a side file first, so index.json never holds a half-written
        // list.
        val temp = File(directory, "index.json.tmp")
        temp.writeText(
            Json.encodeToString(
                ListSerializer(ArchiveEntry.serializer()),
                entries,
            ),
        )
        // If the rename fails, the old index is deleted and the rename is tried once more.
        if (temp.renameTo(indexFile).not()) {
            indexFile.delete()
            temp.renameTo(indexFile)
        }
    }

    private fun rebuildEntriesFromDirectory(): List<ArchiveEntry> {
        // 内部“封存中”的 .m4a + 公开目录里已存的录音（索引丢失时可恢复）。
        val internal = directory.listFiles { f -> f.isFile && f.name.endsWith(".m4a") }
            ?.map { ArchiveLogic.RebuildSource(it.name, it.lastModified(), it.length(), it.absolutePath) }
            .orEmpty()
        val public = publicStorage.listAll().map {
            ArchiveLogic.RebuildSource(it.fileName, it.lastModifiedEpochMs, it.sizeBytes, it.sourceUri)
        }
        val merged = ArchiveLogic.mergeRebuildSources(internal, public)
        // For each name, rebuildFromFiles receives a lambda that returns the pair (duration, size
        // in bytes), with the duration probed from the merged source's path or URI.
        return ArchiveLogic.rebuildFromFiles(merged.map { it.fileName to it.lastModifiedEpochMs }) { name ->
            val src = merged.first { it.fileName == name }
            val duration = durationOfRef(src.sourceUri, name)
            duration to src.sizeBytes
        }.map { entry ->
            // A public recording keeps its URI so it can be opened; an internal one stays by name,
            // which migrateLegacyFiles looks for.
            if (internal.any { it.fileName == entry.fileName }) entry
            else entry.copy(sourceUri = public.first { it.fileName == entry.fileName }.sourceUri)
        }
    }

    private fun deleteStored(entry: ArchiveEntry) {
        val src = entry.sourceUri
        when {
            src?.startsWith("content://") == true -> appContext.contentResolver.delete(Uri.parse(src), null, null)
            src != null -> File(src).delete()
            else -> File(directory, entry.fileName).delete()
        }
    }

    /**
     * Asks only for the _id column. A null cursor, zero rows or any exception all count as absent.
     */
    private fun contentEntryExists(uriString: String): Boolean = try {
        appContext.contentResolver
            .query(Uri.parse(uriString), arrayOf("_id"), null, null, null)
            ?.use { cursor -> cursor.count > 0 }
            ?: false
    } catch (_: Exception) {
        false
    }

    private fun durationOfRef(sourceUri: String?, fileName: String): Long = try {
        val mmr = MediaMetadataRetriever()
        try {
            if (sourceUri != null && sourceUri.startsWith("content://")) {
                mmr.setDataSource(appContext, Uri.parse(sourceUri))
            } else {
                mmr.setDataSource(sourceUri ?: File(directory, fileName).absolutePath)
            }
            // The duration metadata is a decimal string in milliseconds. A missing or non-numeric
            // value gives 0, and a negative one is raised to 0.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        } finally {
            // Released in finally, so the native retriever is freed even when setDataSource
            // throws.
            mmr.release()
        }
    } catch (_: Exception) {
        // Any failure, including an unreadable or missing source, gives a duration of 0 rather
        // than an error.
        0L
    }
}
