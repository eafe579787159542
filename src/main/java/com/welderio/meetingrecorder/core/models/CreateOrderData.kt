package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/** 创建订单响应 */
@Serializable
data class CreateOrderData(
    val orderNo: String = "",
    val level: String = "",
    val amount: Int = 0,
    val status: String = "pending",
    val vipExpiresAt: String? = null,
    val payExpiresAt: String? = null,
    val payParams: WechatPayParams? = null
)
