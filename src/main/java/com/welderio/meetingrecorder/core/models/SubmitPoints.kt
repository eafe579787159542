/*
 * Serializable holder of three integer point counts, each defaulting to zero, so absent keys
 * decode as 0.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class SubmitPoints(
    val balanceBefore: Int = 0,
    val reservePoints: Int = 0,
    val balanceAfter: Int = 0
)
