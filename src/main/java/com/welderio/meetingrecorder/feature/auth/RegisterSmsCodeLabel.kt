/*
 * Picks the register SMS button label from RegisterUiState: a positive countdownSeconds shows a
 * resend label with the seconds left, so 5 gives 重发(5s); zero or negative shows 发送验证码.
 */
package com.welderio.meetingrecorder.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class RegisterSmsCodeLabel(
    private val state: State<RegisterUiState>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (state.value.countdownSeconds > 0) {
                "重发(${state.value.countdownSeconds}s)"
            } else {
                "发送验证码"
            },
        )
    }
}
