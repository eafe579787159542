package com.welderio.meetingrecorder.feature.auth

private class RegisterCodeHandler(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Code text reaches onCodeChange exactly as typed, with no filtering here.
     */
    operator fun invoke(input: String) = viewModel.onCodeChange(input)
}
