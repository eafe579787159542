package com.welderio.meetingrecorder.core.archive

/** 公共存储中一条录音的只读投影。 */
data class PublicRecording(
    val fileName: String,           // 显示名。
    val lastModifiedEpochMs: Long,
    val sizeBytes: Long,
    /** 条目的 content URI 字符串。 */
    val sourceUri: String,
)
