/*
 * Loads the points ledger page by page and publishes it as LedgerUiState. reload and setFilter
 * restart at page 1 and replace the list, while loadMore appends the next page. All three go
 * through fetch, which writes either the data or an error text into the state.
 */
package com.welderio.meetingrecorder.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PointsLedgerViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val _state = MutableStateFlow(LedgerUiState())
    val state: StateFlow<LedgerUiState> = _state

    fun reload() {
        viewModelScope.launch {
            // page is replaced by the server's page number when fetch succeeds.
            _state.update { it.copy(loading = true, page = 1) }
            fetch(page = 1, append = false)
        }
    }

    fun setFilter(type: String?) {
        // Written before reload because fetch reads the filter from state.
        _state.update { it.copy(typeFilter = type) }
        reload()
    }

    fun loadMore() {
        val s = _state.value
        // Before the first load, items and total are both 0, so this returns.
        if (s.loadingMore || s.items.size >= s.total) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            // With page 2 shown and 40 of 55 entries loaded, this requests page 3 and appends it.
            fetch(page = s.page + 1, append = true)
        }
    }

    fun clearError() {
        _state.update { it.copy(errorText = null) }
    }

    private suspend fun fetch(page: Int, append: Boolean) {
        // Compared with state again when the answer arrives.
        val filter = _state.value.typeFilter
        when (val result = container.call { container.api.ledger(page, PAGE_SIZE, filter) }) {
            is ApiResult.Ok -> _state.update {
                // An answer for a filter that has since changed is dropped; the new filter's own
                // fetch fills the list and clears the loading flags.
                if (it.typeFilter != filter) return@update it
                it.copy(
                    items = if (append) it.items + result.data.items else result.data.items,
                    balance = result.data.balance,
                    total = result.data.total,
                    page = result.data.page,
                    loading = false,
                    loadingMore = false,
                    errorText = null,
                )
            }
            is ApiResult.Err -> _state.update {
                // Stops an old request's failure from showing over the new filter's list.
                if (it.typeFilter != filter) return@update it
                it.copy(loading = false, loadingMore = false, errorText = displayOf(result.failure))
            }
        }
    }

    /**
     * Any other failure type gets a fixed fallback text.
     */
    private fun displayOf(failure: Any?): String = when (failure) {
        is ApiFailure -> failure.displayText
        is NetworkFailure -> failure.displayText
        else -> "未知错误"
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
