package com.welderio.meetingrecorder.feature.auth

private class RegisterPhoneHandler(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Passes each phone edit to onPhone unchanged; empty strings pass through too.
     */
    operator fun invoke(input: String) = viewModel.onPhone(input)
}
