/*
 * Renders one archived recording as a lazy-list row and builds its tap and delete callbacks. A tap
 * routes by the entry's history state to submission or to opening its task, and delete goes
 * through the view model.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welderio.meetingrecorder.core.archive.ArchiveEntry
import com.welderio.meetingrecorder.core.archive.HistoryState

@Composable
            fun LazyItemScope.RecordingHistoryItemContent(
                items: List<ArchiveEntry>,
                index: Int,
                onSubmitEntry: (ArchiveEntry) -> Unit,
                onOpenTask: (String) -> Unit,
                viewModel: RecordingHistoryViewModel
            ) {
                // Reads by position, so index must lie within items or this throws
                // IndexOutOfBoundsException.
                val item = items[index]
                // Unsubmitted entries go to submission; others open their task if one exists.
                val onOpenDetail: () -> Unit = remember(item, onSubmitEntry, onOpenTask) {
                    {
                        when (item.historyState) {
                            HistoryState.UNSUBMITTED -> onSubmitEntry(item)
                            else -> item.submittedTaskNo?.let(onOpenTask)
                        }
                    }
                }
                // Keyed on item so that, when this slot recomposes with a different entry, the
                // remembered lambda deletes the current entry rather than a stale one.
                val onDelete: () -> Unit = remember(viewModel, item) {
                    { viewModel.delete(item) }
                }
                HistoryRow(item, onOpenDetail, onDelete)
            }
