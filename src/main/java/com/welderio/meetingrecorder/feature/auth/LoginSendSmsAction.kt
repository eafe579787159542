package com.welderio.meetingrecorder.feature.auth

private class LoginSendSmsAction(
    private val viewModel: AuthViewModel,
) {
    /**
     * No countdown check here, so every call reaches onSendSms.
     */
    operator fun invoke() = viewModel.onSendSms()
}
