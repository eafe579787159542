package com.welderio.meetingrecorder.feature.auth

private class LoginSmsCodeHandler(
    private val viewModel: AuthViewModel,
) {
    /**
     * Typed code reaches onSmsCode unchanged; length and digits are not checked here.
     */
    operator fun invoke(input: String) = viewModel.onSmsCode(input)
}
