/*
 * Serializable holder for one task's detail and its file metadata; files defaults to an empty
 * list.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class TaskDetailData(
    val task: TaskDetail,
    val files: List<FileMeta> = emptyList(),
)
