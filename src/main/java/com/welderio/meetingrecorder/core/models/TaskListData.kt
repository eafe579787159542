/*
 * Serializable page of task summaries; absent fields default to an empty first page of size 20
 * with total 0.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class TaskListData(
    val items: List<TaskSummary> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0,
)
