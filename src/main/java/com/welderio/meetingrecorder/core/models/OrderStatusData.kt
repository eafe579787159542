package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

/** 訂單狀態資料 */
@Serializable
data class OrderStatusData(
    val orderNo: String = "",
    val level: String = "",
    val amount: Int = 0,
    val status: String = "",
    val transactionId: String? = null,
    val paidAt: String? = null,
    val membershipExpiresAt: String? = null,
    val pointsGranted: Int = 0,
    val pointsBalance: Int = 0,
    val membership: MembershipData? = null,
)
