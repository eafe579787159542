/*
 * Serializable record of a task confirmation, carrying its status, points and cancellation timing.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * When decoding, absent timestamp fields become null and an absent cancelWindowSeconds defaults to
 * 60.
 */
@Serializable
data class ConfirmData(
    val taskNo: String,
    val status: String,
    val points: SubmitPoints,
    val confirmedAt: String? = null,
    val cancelDeadlineAt: String? = null,
    val cancelWindowSeconds: Int = 60,
)
