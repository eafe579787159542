package com.welderio.meetingrecorder.feature.auth

private class LoginPasswordHandler(
    private val viewModel: AuthViewModel,
) {
    /**
     * Password text goes straight to onPasswordChange; nothing is trimmed or checked here.
     */
    operator fun invoke(input: String) = viewModel.onPasswordChange(input)
}
