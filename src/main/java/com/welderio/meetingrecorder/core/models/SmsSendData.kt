/*
 * Serializable result of sending an SMS code; fields missing from the input decode to their
 * defaults.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SmsSendData(
    @SerialName("requestId")
    val smsRequestId: String? = null,
    val expiresInSeconds: Int = 300,
    val canResendAfterSeconds: Int = 60,
    val mockCode: String? = null
)
