package com.welderio.meetingrecorder.feature.auth

private class LoginSmsCodeHandler(
    private val viewModel: AuthViewModel,
) {
    /**
     * Typed code reaches onSmsCodeChange unchanged; length and digits are not checked here.
     */
    operator fun invoke(input: String) = viewModel.onSmsCodeChange(input)
}
