package com.welderio.meetingrecorder.feature.auth

private class LoginSendSmsAction(
    private val viewModel: AuthViewModel,
) {
    /**
     * No countdown check here, so every call reaches sendSms.
     */
    operator fun invoke() = viewModel.sendSms()
}
