/*
 * Serializable task status record; maxAttempts falls back to 0 when missing during decoding.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class ResubmitData(
    val taskNo: String,
    val status: String,
    val maxAttempts: Int = 0
)
