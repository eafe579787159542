package com.welderio.meetingrecorder.core.network

import kotlinx.serialization.Serializable

/** 后端统一响应包体：成功时携带 data。 */
@Serializable
data class ApiEnvelope<T>(
    val success: Boolean = false,
    val data: T? = null,
    val requestId: String? = null,
)
