/*
 * Cleanup result for a DisposableEffect that stops the view model's polling when the effect is
 * disposed.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.runtime.DisposableEffectResult

class StopPollingEffect(
    private val viewModel: TaskDetailViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopPolling()
    }
}
