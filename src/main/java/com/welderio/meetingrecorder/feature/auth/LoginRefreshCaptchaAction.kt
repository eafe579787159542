/*
 * Requests a new captcha by calling refreshCaptcha directly, with no checks.
 */
package com.welderio.meetingrecorder.feature.auth

private class LoginRefreshCaptchaAction(
    private val viewModel: AuthViewModel,
) {
    operator fun invoke() = viewModel.refreshCaptcha()
}
