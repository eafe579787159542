package com.welderio.meetingrecorder.feature.auth

private class LoginPhoneHandler(
    private val viewModel: AuthViewModel,
) {
    /**
     * Forwards each text change to onPhoneChange exactly as typed, with no filtering here.
     */
    operator fun invoke(input: String) = viewModel.onPhoneChange(input)
}
