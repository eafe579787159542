/*
 * Immutable state for a phone registration form: inputs, SMS resend countdown, send hint, submit
 * progress, error and success flag.
 */
package com.welderio.meetingrecorder.feature.auth

data class RegisterUiState(
    val phone: String = "",
    val code: String = "",
    val password: String = "",
    val nickname: String = "",
    val countdownSeconds: Int = 0,
    val smsSendHint: String? = null,
    val submitting: Boolean = false,
    val errorText: String? = null,
    val success: Boolean = false,
)
