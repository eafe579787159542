/*
 * Carries membership state as one serializable value; every field has a default, so input that
 * omits a key still decodes.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class MembershipData(
    val vip: VipInfo? = null,
    val subscriptionGroup: SubscriptionGroupInfo? = null,
    val products: List<ProductInfo> = emptyList(),
    val wechat: WechatEntitlementInfo? = null,
    val wechatPayEnabled: Boolean = false
)
