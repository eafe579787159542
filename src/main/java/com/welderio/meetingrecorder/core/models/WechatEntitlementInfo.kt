/*
 * Serializable record of an order and its grant; absent keys decode to defaults, so amount and
 * pointsGranted become zero and both timestamps null.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class WechatEntitlementInfo(
    val orderNo: String = "",
    val level: String = "",
    val amount: Int = 0,
    val paidAt: String? = null,
    val expiresAt: String? = null,
    val pointsGranted: Int = 0
)
