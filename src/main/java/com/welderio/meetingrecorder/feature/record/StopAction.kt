/*
 * Function object that calls the view model's stop on each invocation.
 */
package com.welderio.meetingrecorder.feature.record

internal class StopAction(private val viewModel: RecordViewModel) : (() -> kotlin.Unit) {
    override fun invoke() {
            viewModel.stop()
    }
}
