/*
 * Holds the history list's archived entries and an optional info message, both empty by default.
 */
package com.welderio.meetingrecorder.feature.record

import com.welderio.meetingrecorder.core.archive.ArchiveEntry

data class RecordingHistoryUiState(
    val entries: List<ArchiveEntry> = emptyList(),
    val infoText: String? = null
)
