/*
 * Decides whether an archived entry can be reloaded, reporting each refusal as a LoadResult value
 * instead of throwing.
 */
package com.welderio.meetingrecorder.core.archive

/**
 * 从归档重新载入录音的纯规划逻辑。定位条目并校验“未提交且文件存在”。
 */
object ArchivedEntryLoader {

    sealed class LoadResult {
        object NotFound : LoadResult()
        object AlreadySubmitted : LoadResult()
        object FileMissing : LoadResult()
        data class Loaded(val entry: ArchiveEntry) : LoadResult()
    }

    /** [fileExists] is evaluated against the located entry. */
    fun plan(
        entries: List<ArchiveEntry>,
        entryId: String,
        fileExists: (ArchiveEntry) -> Boolean,
    ): LoadResult {
        // Checks run in order: unknown id, then already submitted, then file existence. Only a
        // found, unsubmitted entry reaches fileExists; with duplicate ids the first match is used.
        val entry = entries.firstOrNull { it.id == entryId }
            ?: return LoadResult.NotFound
        if (entry.isSubmitted) return LoadResult.AlreadySubmitted
        if (!fileExists(entry)) return LoadResult.FileMissing
        return LoadResult.Loaded(entry)
    }
}
