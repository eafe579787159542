/*
 * Holds the membership screen's state and derives two views from it: whether a level may be bought
 * now, and the product cards to show, which keep only PURCHASE_LEVELS products, sorted by
 * WechatPayPolicy.levelOrder, or are empty while membership is null.
 */
package com.welderio.meetingrecorder.feature.membership

import com.welderio.meetingrecorder.core.models.MembershipData
import com.welderio.meetingrecorder.core.models.ProductInfo
import com.welderio.meetingrecorder.core.policy.WechatPayPolicy

data class MembershipUiState(
    val phase: MembershipPhase = MembershipPhase.LOADING,
    val membership: MembershipData? = null,
    val busyLevel: String? = null,
    val lastOrderNo: String? = null,
    val errCodeFeedback: String? = null,
    // 流程点反馈文案。
    val processingText: String? = null,
    val successText: String? = null,
    val errorText: String? = null,
) {
    /**
     * True only in READY, FAILED or SUCCESS, with no level busy and WeChat Pay enabled; a null
     * membership gives false.
     */
    fun canBuy(level: String): Boolean =
        phase in listOf(MembershipPhase.READY, MembershipPhase.FAILED, MembershipPhase.SUCCESS) &&
                busyLevel == null &&
                membership?.wechatPayEnabled == true

    /** 仅可购买等级、按等级升序。 */
    val productCards: List<ProductInfo>
        get() = membership?.products
            ?.filter { it.level in MembershipViewModel.PURCHASE_LEVELS }
            ?.sortedBy { WechatPayPolicy.levelOrder(it.level) }
            ?: emptyList()
}
