/*
 * Picks the SMS button label from AuthUiState: a positive smsCountdownSeconds shows a resend label
 * with the seconds left, so 42 gives 重发(42s); zero or negative shows 发送验证码.
 */
package com.welderio.meetingrecorder.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class LoginSmsCodeLabel(
    private val state: State<AuthUiState>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (state.value.smsCountdownSeconds > 0) {
                "重发(${state.value.smsCountdownSeconds}s)"
            } else {
                "发送验证码"
            },
        )
    }
}
