/*
 * Bundles a task brief and its submit points for kotlinx serialization; estimate and cancel window
 * may be null or missing.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class SubmitTaskData(
    val duplicated: Boolean = false,
    val task: TaskBrief,
    val points: SubmitPoints,
    val pointsEstimate: PointsEstimate? = null,
    val cancelWindowSeconds: Int? = null,
)
