/*
 * Stops the history view model's status ticker when the owning Compose effect is disposed.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.runtime.DisposableEffectResult

class HomeHistoryDisposeResult(
    private val viewModel: RecordingHistoryViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopStatusTicker()
    }
}
