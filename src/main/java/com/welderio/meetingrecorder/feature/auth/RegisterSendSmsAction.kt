package com.welderio.meetingrecorder.feature.auth

private class RegisterSendSmsAction(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Nothing here blocks taps during the countdown; each call reaches onSendCode.
     */
    operator fun invoke() = viewModel.onSendCode()
}
