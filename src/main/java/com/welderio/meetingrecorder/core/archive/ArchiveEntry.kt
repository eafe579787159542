package com.welderio.meetingrecorder.core.archive

import kotlinx.serialization.Serializable

/**
 * 一个归档录音条目的元数据。
 *
 * **任务状态映射**：
 * - `isSubmitted == false` → `HistoryState.UNSUBMITTED` 未提交
 * - `isSubmitted == true && submittedTaskStatusRaw 为非终态快照` → `PROCESSING` 处理中
 * - 其余已提交情形（如 raw=success / failed / null）→ `SUBMITTED` 已提交
 *
 * [durationMs] / [fileSizeBytes] 缺省为 0L。
 */
@Serializable
data class ArchiveEntry(
    val id: String,
    val fileName: String,
    val createdAtEpochMs: Long,
    val durationMs: Long = 0L,
    val fileSizeBytes: Long = 0L,
    /**
     * 非空 ⇒ 该 entry 的音频已提交，记录返回的 task_no。
     */
    val submittedTaskNo: String? = null,
    /** 提交成功时刻的 epoch ms，可空。 */
    val submittedAtEpochMs: Long? = null,
    /**
     * 提交时快照的任务状态字符串。
     * 非空 + 属于 [NON_TERMINAL_SNAPSHOTS] ⇒ "处理中"。
     */
    val submittedTaskStatusRaw: String? = null,
    /**
     * 原始导入文件的 URI（如 SAF `content://` URI），可空。
     */
    val sourceUri: String? = null,
) {
    /**
     * Only null counts as unsubmitted; an empty task number still counts as submitted.
     */
    val isSubmitted: Boolean get() = submittedTaskNo != null

    /**
     * 将 `submittedTaskNo` / `submittedTaskStatusRaw` 持久快照折叠为公共 [HistoryState]。
     */
    val historyState: HistoryState
        get() = when {
            // Checked first so a leftover status snapshot without a task number still reads as
            // UNSUBMITTED.
            submittedTaskNo == null -> HistoryState.UNSUBMITTED
            // A null status is never in the set, so it falls through to SUBMITTED; matching is
            // exact and case-sensitive, so "Running" also counts as SUBMITTED.
            submittedTaskStatusRaw in NON_TERMINAL_SNAPSHOTS -> HistoryState.PROCESSING
            else -> HistoryState.SUBMITTED
        }

    companion object {
        /** 视为处理中的 raw 状态。 */
        val NON_TERMINAL_SNAPSHOTS = setOf("pending", "running", "awaiting_confirm")
    }
}
