package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * 取消任务请求
 */
@Serializable
data class CancelTaskRequest(
    val reason: String? = null,
)
