package com.welderio.meetingrecorder.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 失败响应包体。 */
@Serializable
internal data class ApiErrorBody(
    @SerialName("success") val success: Boolean = false,
    @SerialName("error") val error: ApiError? = null,
    @SerialName("requestId") val requestId: String? = null,
)
