package com.welderio.meetingrecorder.feature.auth

private class RegisterSendSmsAction(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Nothing here blocks taps during the countdown; each call reaches sendSms.
     */
    operator fun invoke() = viewModel.sendSms()
}
