/*
 * Serializable captcha challenge whose image type defaults to PNG and lifetime to 300 seconds.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaData(
    val captchaId: String,
    val image: String,
    val imageMime: String = "image/png",
    val expiresInSeconds: Int = 300
)
