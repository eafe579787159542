/*
 * Composable button label that reads the shared UI state on each recomposition: it shows pause
 * while recording and resume for every other phase.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// 暂停/继续按钮文案：录音中显示“暂停”，否则显示“继续”

internal class PauseResumeLabel(private val state: State<RecordUiState>) : @Composable ((RowScope) -> kotlin.Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
                Text(if (state.value.phase == RecordPhase.RECORDING) "暂停" else "继续")
    }
}
