/*
 * Holds the recording screen's state as one immutable value, from phase and live meter readings to
 * estimate and submission results.
 */
package com.welderio.meetingrecorder.feature.record

import com.welderio.meetingrecorder.core.models.EstimateData
import com.welderio.meetingrecorder.core.models.SubmitTaskData
import java.util.UUID

/**
 * A construction that omits clientRequestId draws a fresh random UUID, while copy() carries the
 * current one over, so all copies share one request id.
 */
data class RecordUiState(
    val phase: RecordPhase = RecordPhase.IDLE,
    val elapsedMs: Long = 0L,
    val fileSizeBytes: Long = 0L,
    val level: Float = 0f,
    val errorText: String? = null,
    val hint: String? = null,
    val estimate: EstimateData? = null,
    val submitData: SubmitTaskData? = null,
    val confirmErrorText: String? = null,
    val currentEntryId: String? = null,
    val lastDurationMs: Long = 0L,
    val lastFileSizeBytes: Long = 0L,
    val clientRequestId: String = UUID.randomUUID().toString()
)
