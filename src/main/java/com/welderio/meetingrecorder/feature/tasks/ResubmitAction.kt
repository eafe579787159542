/*
 * Adapts TaskDetailViewModel.resubmit into a plain no-argument function value.
 */
package com.welderio.meetingrecorder.feature.tasks

internal class ResubmitAction(
    private val viewModel: TaskDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resubmit()
    }
}
