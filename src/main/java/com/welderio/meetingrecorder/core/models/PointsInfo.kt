/*
 * Holds three integer point totals, read and written with kotlinx.serialization.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PointsInfo(
    val balance: Int = 0,
    val debt: Int = 0,
    val uncollectedTotal: Int = 0
)
