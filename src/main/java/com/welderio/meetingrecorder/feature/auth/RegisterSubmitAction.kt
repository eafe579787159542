/*
 * Sends a register tap straight to onSubmit; nothing is validated here.
 */
package com.welderio.meetingrecorder.feature.auth

private class RegisterSubmitAction(
    private val viewModel: RegisterViewModel,
) {
    operator fun invoke() = viewModel.onSubmit()
}
