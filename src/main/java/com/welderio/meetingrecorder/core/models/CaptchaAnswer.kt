/*
 * Serializable captcha answer pairing a captcha id with its code.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaAnswer(
    val id: String,
    val code: String
)
