package com.welderio.meetingrecorder.core.archive

/** 公共存储写入的结果（成功/失败）。 */
sealed interface PutResult {
    /**
     * 写入成功：[actualName] 为实际落地的显示名，[sourceUri] 为条目 URI，
     * [sizeBytes] 为写入的字节数。
     */
    data class Stored(
        val actualName: String,
        val sourceUri: String,
        val sizeBytes: Long,
    ) : PutResult

    /**
     * 写入失败，[reason] 为失败原因。
     */
    data class Failed(val reason: String) : PutResult
}
