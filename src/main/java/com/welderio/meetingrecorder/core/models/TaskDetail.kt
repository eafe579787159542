package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Full task detail.
 */
@Serializable
data class TaskDetail(
    val taskNo: String,
    val title: String,
    val status: String,
    val progress: Int = 0,
    val stage: String? = null,

    val audioOriginalName: String? = null,
    val audioFormat: String? = null,
    val audioSizeBytes: Long = 0,
    val audioDurationMs: Long = 0,
    val estimatedChars: Int = 0,
    val transcriptChars: Int? = null,
    val transcriptChannel: String? = null,

    val reservePoints: Int = 0,
    val settledPoints: Int? = null,
    val chargedPoints: Int? = null,
    val refundedPoints: Int? = null,
    val uncollectedPoints: Int? = null,

    val attempts: Int = 1,
    val maxAttempts: Int = 3,
    val errorCode: String? = null,
    val errorMessage: String? = null,

    val createdAt: String? = null,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val confirmedAt: String? = null,
    val confirmExpiresAt: String? = null,

    val cancelDeadlineAt: String? = null,
    val withinCancelWindow: Boolean = false,
    val cancelWindowSeconds: Int = 60,
)
