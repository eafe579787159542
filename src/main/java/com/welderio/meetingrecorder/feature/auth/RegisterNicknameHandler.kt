package com.welderio.meetingrecorder.feature.auth

private class RegisterNicknameHandler(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Nickname text reaches onNicknameChange unmodified, empty strings included.
     */
    operator fun invoke(input: String) = viewModel.onNicknameChange(input)
}
