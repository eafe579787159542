/*
 * Immutable snapshot of the points ledger screen: loaded entries, balance, server total, last
 * fetched page, type filter, loading flags and error.
 */
package com.welderio.meetingrecorder.feature.profile

import com.welderio.meetingrecorder.core.models.LedgerEntry

data class LedgerUiState(
    val items: List<LedgerEntry> = emptyList(),
    val balance: Int = 0,
    val total: Int = 0,
    val page: Int = 1,
    val typeFilter: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val errorText: String? = null,
)
