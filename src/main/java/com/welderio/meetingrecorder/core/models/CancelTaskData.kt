/*
 * Serializable task-cancellation result: refunded points default to zero, and the four nullable
 * fields default to null when absent.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CancelTaskData(
    val taskNo: String,
    val status: String,
    val refundedPoints: Int = 0,
    val balanceAfter: Int? = null,
    val cancelRequested: Boolean? = null,
    val cancelWindowSeconds: Int? = null,
    val withinWindow: Boolean? = null,
)
