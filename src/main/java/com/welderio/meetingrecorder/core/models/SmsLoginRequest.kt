/*
 * Serializable SMS login body carrying the phone, the received code and a captcha answer.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class SmsLoginRequest(
    val phone: String,
    val code: String,
    val captcha: CaptchaAnswer
)
