/*
 * Carries a serializable task summary covering status, progress, audio details and estimates, with
 * timestamps kept as unparsed strings.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Decoding requires only taskNo, title and status; any other field that is absent takes its
 * default.
 */
@Serializable
data class TaskBrief(
    val taskNo: String,
    val title: String,
    val status: String,
    val progress: Int = 0,
    val stage: String? = null,
    val audioDurationMs: Long = 0,
    val audioFormat: String? = null,
    val audioSizeBytes: Long = 0,
    val estimatedChars: Int = 0,
    val reservePoints: Int = 0,

    val createdAt: String? = null,
    val confirmExpiresAt: String? = null,
)
