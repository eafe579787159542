/*
 * Immutable state of a paged, filterable task list.
 */
package com.welderio.meetingrecorder.feature.tasks

import com.welderio.meetingrecorder.core.models.TaskSummary

/**
 * Defaults give page 1, total 0, no status filter and a dash as the last-refresh text.
 */
data class TaskListUiState(
    val items: List<TaskSummary> = emptyList(),
    val statusFilter: String? = null,
    val page: Int = 1,
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val errorText: String? = null,
    val infoText: String? = null,
    val resubmittingTaskNo: String? = null,
    val lastRefreshText: String = "—"
)
