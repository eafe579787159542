/*
 * Pure list transforms for the recording archive. Each function takes the current entry list and
 * returns a new list, so callers replace their stored list with the result. Marking, snapshot
 * updates and removal match entries by id. refreshTargets picks submitted entries still in
 * PROCESSING whose status can then be written back with updateSnapshot. The rebuild helpers
 * recreate entries from file listings, using each file name as the id.
 */
package com.welderio.meetingrecorder.core.archive

object ArchiveLogic {
    fun sortedNewestFirst(entries: List<ArchiveEntry>): List<ArchiveEntry> =
        entries.sortedByDescending { it.createdAtEpochMs }

    fun markSubmitted(
        entries: List<ArchiveEntry>,
        entryId: String,
        taskNo: String,
        nowEpochMs: Long,
        taskStatusSnapshot: String,
    ): List<ArchiveEntry> {
        return entries.map { entry ->
            if (entry.id != entryId || entry.submittedTaskNo != null) {
                entry
            } else {
                entry.copy(
                    submittedTaskNo = taskNo,
                    submittedAtEpochMs = nowEpochMs,
                    submittedTaskStatusRaw = taskStatusSnapshot,
                )
            }
        }
    }

    fun remove(entries: List<ArchiveEntry>, entryId: String): List<ArchiveEntry> {
        // Every entry with this id is dropped; an unknown id yields an equal list.
        return entries.filterNot { it.id == entryId }
    }

    fun refreshTargets(entries: List<ArchiveEntry>): List<ArchiveEntry> {
        // Results keep input order, and entries without a task number are never returned.
        return entries.filter {
            it.submittedTaskNo != null && it.historyState == HistoryState.PROCESSING
        }
    }

    fun updateSnapshot(
        entries: List<ArchiveEntry>,
        entryId: String,
        statusRaw: String,
    ): List<ArchiveEntry> {
        return entries.map { entry ->
            if (entry.id != entryId || entry.submittedTaskNo == null) {
                entry
            } else {
                entry.copy(submittedTaskStatusRaw = statusRaw)
            }
        }
    }

    /**
     * 按（文件名, 创建时间）列表重建归档条目，时长与文件大小由 [derive] 根据文件名推导。
     */
    fun rebuildFromFiles(
        files: List<Pair<String, Long>>,
        derive: (fileName: String) -> Pair<Long, Long>,
    ): List<ArchiveEntry> {
        return files.map { (fileName, createdAt) ->
            val (durationMs, fileSizeBytes) = derive(fileName)
            ArchiveEntry(
                id = fileName,
                fileName = fileName,
                createdAtEpochMs = createdAt,
                durationMs = durationMs,
                fileSizeBytes = fileSizeBytes,
            )
        }
    }

    data class RebuildSource(
        val fileName: String,
        val lastModifiedEpochMs: Long,
        val sizeBytes: Long,
        val sourceUri: String,
    )

    /** 合并多个来源的重建输入，按 fileName 去重（保留首个条目）。 */
    fun mergeRebuildSources(vararg sources: List<RebuildSource>): List<RebuildSource> {
        /**
         * Source order sets priority: if "a.m4a" appears in the first and second lists, the first
         * list's size and URI are kept.
         */
        return sources.flatMap { it }.distinctBy { it.fileName }
    }
}
