package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/** 密码登录请求体 */
@Serializable
data class PasswordLoginRequest(
    val phone: String,
    val password: String,
    val captcha: CaptchaAnswer
)
