/*
 * Same as DiscardAction: each invocation calls the view model's discard.
 */
package com.welderio.meetingrecorder.feature.record

internal class DiscardAction2(private val viewModel: RecordViewModel) : (() -> kotlin.Unit) {
    override fun invoke() {
            viewModel.discard()
    }
}
