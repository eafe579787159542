package com.welderio.meetingrecorder.feature.auth

private class RegisterNicknameHandler(
    private val viewModel: RegisterViewModel,
) {
    /**
     * Nickname text reaches onNickname unmodified, empty strings included.
     */
    operator fun invoke(input: String) = viewModel.onNickname(input)
}
