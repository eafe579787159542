/*
 * Function object that calls the view model's resetForNext on each invocation.
 */
package com.welderio.meetingrecorder.feature.record

// 重置状态，准备下一段录音。

internal class ResetForNextAction(private val viewModel: RecordViewModel) : (() -> kotlin.Unit) {
    override fun invoke() {
            viewModel.resetForNext()
    }
}
