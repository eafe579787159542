/*
 * Serializable request holding a single duration, in milliseconds, for an estimate.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class EstimateRequest(
    val durationMs: Long,
)
