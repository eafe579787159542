/*
 * Passes each password edit to onPasswordChange unchanged, with no trimming.
 */
package com.welderio.meetingrecorder.feature.auth

private class RegisterPasswordHandler(
    private val viewModel: RegisterViewModel,
) {
    operator fun invoke(input: String) = viewModel.onPasswordChange(input)
}
