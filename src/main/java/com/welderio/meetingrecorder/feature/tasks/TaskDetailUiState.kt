/*
 * Immutable snapshot of one task's detail view; every field has a default, so TaskDetailUiState()
 * gives an empty state with nothing loaded.
 */
package com.welderio.meetingrecorder.feature.tasks

import com.welderio.meetingrecorder.core.models.FileMeta
import com.welderio.meetingrecorder.core.models.TaskDetail

/**
 * The cancel countdown defaults to -1L, not zero.
 */
data class TaskDetailUiState(
    val taskNo: String = "",
    val task: TaskDetail? = null,
    val files: List<FileMeta> = emptyList(),
    val markdown: String? = null,
    val previewVisible: Boolean = false,
    val errorText: String? = null,
    val infoText: String? = null,
    val cancelling: Boolean = false,
    val cancelCountdownSec: Long = -1L,
    val downloadMessage: String? = null,
    val resubmitting: Boolean = false
)
