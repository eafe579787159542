/*
 * Serializable page of ledger entries with page number, page size, total count and balance.
 */
package com.welderio.meetingrecorder.core.models

import kotlinx.serialization.Serializable

@Serializable
data class LedgerData(
    val items: List<LedgerEntry> = emptyList(),
    val page: Int = 1,
    val pageSize: Int = 20,
    val total: Int = 0,
    val balance: Int = 0
)
