/*
 * Sends a submit tap straight to onSubmit; nothing is validated here.
 */
package com.welderio.meetingrecorder.feature.auth

private class LoginSubmitAction(
    private val viewModel: AuthViewModel,
) {
    operator fun invoke() = viewModel.onSubmit()
}
