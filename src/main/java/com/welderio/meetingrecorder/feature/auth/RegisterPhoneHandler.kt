package com.welderio.meetingrecorder.feature.auth

private class RegisterPhoneHandler(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Passes each phone edit to onPhoneChange unchanged; empty strings pass through too.
     */
    operator fun invoke(input: String) = viewModel.onPhoneChange(input)
}
