/*
 * Holds one task's status, progress, point charges and refunds, output flags and string timestamps
 * as a serializable value record.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Any field with a default may be missing from decoded input, and kotlinx.serialization then uses
 * that default, so an absent cancelWindowSeconds reads as 60.
 */
@Serializable
data class TaskSummary(
    val taskNo: String,
    val title: String,
    val status: String,
    val progress: Int = 0,
    val stage: String? = null,
    val audioDurationMs: Long = 0,
    val transcriptChars: Int? = null,
    val chargedPoints: Int? = null,
    val refundedPoints: Int? = null,
    val errorCode: String? = null,
    val hasMarkdown: Boolean = false,
    val hasPdf: Boolean = false,
    val createdAt: String? = null,
    val finishedAt: String? = null,
    val confirmedAt: String? = null,
    val confirmExpiresAt: String? = null,
    val cancelDeadlineAt: String? = null,
    val withinCancelWindow: Boolean = false,
    val cancelWindowSeconds: Int = 60,
)
