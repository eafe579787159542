/*
 * Serializable holder of four integer estimate values; each defaults to zero except
 * minChargePoints, which defaults to one.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take these defaults.
 */
@Serializable
data class PointsEstimate(
    val estimatedChars: Int = 0,
    val pointsRate: Int = 0,
    val minChargePoints: Int = 1,
    val reservePointsEstimate: Int = 0
)
