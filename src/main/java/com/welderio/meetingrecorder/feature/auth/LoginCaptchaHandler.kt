package com.welderio.meetingrecorder.feature.auth

private class LoginCaptchaHandler(
    private val viewModel: AuthViewModel,
) {
    /**
     * Captcha input is forwarded to onCaptchaChange as typed and is not trimmed.
     */
    operator fun invoke(input: String) = viewModel.onCaptchaChange(input)
}
