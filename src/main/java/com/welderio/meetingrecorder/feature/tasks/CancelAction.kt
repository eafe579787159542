/*
 * Adapts TaskDetailViewModel.cancel into a plain no-argument function value.
 */
package com.welderio.meetingrecorder.feature.tasks

internal class CancelAction(
    private val viewModel: TaskDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
