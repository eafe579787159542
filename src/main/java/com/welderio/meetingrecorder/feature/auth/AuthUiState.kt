/*
 * Holds the login screen's immutable state: form inputs, captcha image and load flags, SMS resend
 * countdown, submit progress, error text, and a loginSuccess flag that is set once and then
 * consumed.
 */
package com.welderio.meetingrecorder.feature.auth

import android.graphics.Bitmap

data class AuthUiState(
    val mode: LoginMode = LoginMode.PASSWORD,
    val phone: String = "",
    val password: String = "",
    val smsCode: String = "",
    val captchaInput: String = "",
    val captchaImage: Bitmap? = null,
    val captchaLoading: Boolean = false,
    val captchaLoadFailed: Boolean = false,
    val smsCountdownSeconds: Int = 0,
    val smsSendHint: String? = null,
    val submitting: Boolean = false,
    val errorText: String? = null,
    val loginSuccess: Boolean = false,
)
