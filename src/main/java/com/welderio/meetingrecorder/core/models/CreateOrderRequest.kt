package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/** 创建微信订单请求 */
@Serializable
data class CreateOrderRequest(
    val level: String
)
