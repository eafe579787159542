/*
 * Renders a two-segment single-choice row that switches login between password and SMS modes. Each
 * segment's selected flag is recomputed from state.value.mode, and a tap only calls onModeChange,
 * so the highlight moves once the view model publishes a new AuthUiState.
 */
package com.welderio.meetingrecorder.feature.auth

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class LoginModeButtons(
    private val viewModel: AuthViewModel,
    private val state: State<AuthUiState>,
) {
    @Composable
    operator fun SingleChoiceSegmentedButtonRowScope.invoke() {
        SegmentedButton(
            selected = state.value.mode == LoginMode.PASSWORD,
            onClick = { viewModel.onModeChange(LoginMode.PASSWORD) },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        ) {
            Text("密码登录")
        }
        SegmentedButton(
            selected = state.value.mode == LoginMode.SMS,
            onClick = { viewModel.onModeChange(LoginMode.SMS) },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        ) {
            Text("验证码登录")
        }
    }
}
