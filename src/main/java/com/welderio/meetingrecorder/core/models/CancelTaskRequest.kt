package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/**
 * Запрос на отмену задачи
 */
@Serializable
data class CancelTaskRequest(
    val reason: String? = null,
)
