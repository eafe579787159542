/*
 * Adapts TaskDetailViewModel.clearMessages into a plain no-argument function value.
 */
package com.welderio.meetingrecorder.feature.tasks

internal class ClearMessagesAction(
    private val viewModel: TaskDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessages()
    }
}
