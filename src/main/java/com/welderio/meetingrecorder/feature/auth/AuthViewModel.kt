package com.welderio.meetingrecorder.feature.auth

import com.welderio.meetingrecorder.core.models.CaptchaAnswer
import com.welderio.meetingrecorder.core.models.SmsLoginRequest
import com.welderio.meetingrecorder.core.models.SmsSendRequest

/**
 * Scene value sent with the login SMS request.
 */
fun loginSmsScene(): String = "login"

fun loginSmsSendRequest(phone: String): SmsSendRequest {
    return SmsSendRequest(phone, loginSmsScene())
}

fun loginSmsSubmitRequest(
    phone: String,
    code: String,
    captcha: CaptchaAnswer,
): SmsLoginRequest {
    // The SMS code and captcha answer go together in one request.
    return SmsLoginRequest(phone, code, captcha)
}
