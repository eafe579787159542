package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/** 服务端随订单下发的微信支付调起参数 */
@Serializable
data class WechatPayParams(
    val appId: String = "",
    val partnerId: String = "",
    val prepayId: String = "",
    val packageValue: String = "",
    val nonceStr: String = "",
    val timeStamp: String = "",
    val sign: String = "",
)
