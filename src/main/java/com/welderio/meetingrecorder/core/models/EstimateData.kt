/*
 * Serializable cost estimate in points, with the balance before and after it.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks cancelWindowSeconds yields 60.
 */
@Serializable
data class EstimateData(
    val estimatedChars: Int,
    val pointsRate: Int,
    val minChargePoints: Int,
    val reservePointsEstimate: Int,
    val balance: Int,
    val balanceAfterEstimate: Int,
    val cancelWindowSeconds: Int = 60,
)
