package com.welderio.meetingrecorder.core.network

import kotlinx.serialization.Serializable

/** 失败响应中的错误对象。 */
@Serializable
data class ApiError(
    val code: String = "",
    val message: String = "",
)
