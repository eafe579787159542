/*
 * Serializable record of one balance change: its type, amount, and the balance before and after
 * it.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class LedgerEntry(
    val id: Long,
    val type: String,
    val amount: Int,
    val balanceBefore: Int,
    val balanceAfter: Int,
    val remark: String? = null,
    val taskNo: String? = null,
    val createdAt: String? = null,
)
