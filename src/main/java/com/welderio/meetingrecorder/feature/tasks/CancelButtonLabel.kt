/*
 * Renders the cancel button text from the cancelling flag; reading state.value during composition
 * makes the label recompose when that flag flips.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun RowScope.CancelButtonLabel(state: State<TaskDetailUiState>) {
    Text(text = if (state.value.cancelling) "取消中…" else "取消任务")
}
