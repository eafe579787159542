/*
 * Keeps a paged task list in one state flow and fills it from the container's tasks call. A
 * refresh replaces the list with page one, loadMore appends the next page, and a polling loop
 * repeats the refresh on a fixed interval. Results that arrive after the status filter has changed
 * are dropped, so only the current filter's fetch writes the list. Resubmitting a task patches
 * that item's status locally and then requests a refresh.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure
import com.welderio.meetingrecorder.core.policy.ResubmitPolicy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 任务列表状态与动作。
 * 轮询间隔取 appConfig.pollIntervalSeconds（至少 1 秒），由 onAppear/startPolling 启动协程轮询。
 */
class TaskListViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Only this class writes the mutable flow; callers observe it through the read-only state.
     */
    private val _state = MutableStateFlow(TaskListUiState())
    val state: StateFlow<TaskListUiState> = _state

    private var pollJob: Job? = null
    /**
     * Only refresh() records its job here; setFilter and the polling loop call doRefresh directly
     * without setting it.
     */
    private var inFlight: Job? = null

    /**
     * Clamped so that a configured 0 or a negative value still waits 1000 ms. It is read on every
     * loop pass, so a changed config applies at the next wait.
     */
    val pollIntervalSeconds: Int get() = maxOf(1, container.appConfig.pollIntervalSeconds)

    fun onAppear() {
        refresh()
        startPolling()
    }

    /** 刷新列表；已有进行中的刷新时跳过 */
    fun refresh() {
        val prior = inFlight
        // A call made while a tracked refresh is still active is dropped, not queued.
        if (prior != null && prior.isActive) return
        inFlight = viewModelScope.launch { doRefresh(showSkeleton = false) }
    }

    fun setFilter(status: String?) {
        // The filter is written before the fetch starts because doRefresh reads statusFilter from
        // the current state.
        _state.update { it.copy(statusFilter = status, page = 1) }
        viewModelScope.launch { doRefresh(showSkeleton = true) }
    }

    fun loadMore() {
        val s = _state.value
        // Nothing happens once every item is loaded, for example 40 of a total of 40.
        if (s.loadingMore || s.items.size >= s.total) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true) }
            // Uses the snapshot taken above, so with 20 items on page 1 this requests page 2,
            // which holds items 21 to 40.
            val result = container.call { container.api.tasks(s.statusFilter, s.page + 1, PAGE_SIZE) }
            when (result) {
                is ApiResult.Ok -> _state.update {
                    // A page of a filter that has since changed is dropped.
                    if (it.statusFilter != s.statusFilter) return@update it.copy(loadingMore = false)
                    it.copy(
                        items = it.items + result.data.items,
                        page = result.data.page,
                        total = result.data.total,
                        loadingMore = false,
                    )
                }
                is ApiResult.Err -> _state.update { it.copy(loadingMore = false, errorText = displayOf(result.failure)) }
            }
        }
    }

    /** 启动轮询：按 pollIntervalSeconds 间隔刷新列表，已在轮询时跳过。 */
    fun startPolling() {
        // A new loop starts only when there is none or the previous one has ended.
        if (pollJob == null || pollJob?.isActive != true) {
            pollJob = viewModelScope.launch {
                while (true) {
                    // The loop waits first, so the first poll comes one interval after start.
                    // onAppear covers the immediate load by calling refresh.
                    delay(pollIntervalSeconds * 1000L)
                    // A tick is skipped while a refresh started by refresh() is active.
                    if (inFlight == null || inFlight?.isActive != true) doRefresh(showSkeleton = false)
                }
            }
        }
    }

    /** 停止轮询循环。 */
    fun stopPolling() {
        // Clearing the job after cancelling it lets a later startPolling launch a fresh loop.
        pollJob?.cancel()
        pollJob = null
    }

    fun clearError() {
        _state.update { it.copy(errorText = null) }
    }

    fun clearInfo() {
        _state.update { it.copy(infoText = null) }
    }

    /**
     * 手动重新提交任务（仅限 ResubmitPolicy 允许的状态）。成功后反馈并触发一次列表刷新；
     * 失败时显示错误反馈并同样刷新列表。
     */
    fun resubmit(taskNo: String) {
        // Only one resubmission runs at a time; further calls are ignored until it finishes.
        if (_state.value.resubmittingTaskNo != null) return
        val task = _state.value.items.firstOrNull { it.taskNo == taskNo } ?: return
        // The task must be among the loaded items and in a status the policy accepts.
        if (!ResubmitPolicy.canResubmit(task.status)) return
        viewModelScope.launch {
            _state.update { it.copy(resubmittingTaskNo = taskNo, errorText = null, infoText = null) }
            when (val r = container.call { container.api.resubmitTask(taskNo) }) {
                is ApiResult.Ok -> {
                    _state.update {
                        it.copy(
                            resubmittingTaskNo = null,
                            infoText = ResubmitPolicy.successFeedback(),
                            // 以服务端返回的状态更新本地项，为空时记为 pending
                            items = it.items.map { t ->
                                if (t.taskNo == taskNo) t.copy(status = r.data.status.ifBlank { "pending" }) else t
                            },
                        )
                    }
                    // This refresh is skipped if another tracked refresh is still running.
                    refresh() // 立即刷新真实 status
                }
                is ApiResult.Err -> {
                    // Any failure that is not an ApiFailure is reported with code NETWORK. Its
                    // message falls back to the NetworkFailure reason, then to an empty string.
                    val code = (r.failure as? ApiFailure)?.code ?: "NETWORK"
                    val msg = (r.failure as? ApiFailure)?.message
                        ?: (r.failure as? NetworkFailure)?.reason
                        ?: ""
                    _state.update {
                        it.copy(resubmittingTaskNo = null, errorText = ResubmitPolicy.errorFeedback(code, msg))
                    }
                    refresh() // 重新拉取列表
                }
            }
        }
    }

    private suspend fun doRefresh(showSkeleton: Boolean) {
        if (showSkeleton) _state.update { it.copy(loading = true) }
        // The snapshot is taken after the loading flag is set, so the filter compared later is the
        // one that was fetched.
        val s = _state.value
        when (val result = container.call { container.api.tasks(s.statusFilter, 1, PAGE_SIZE) }) {
            is ApiResult.Ok -> {
                // Formatted in the device locale as hours, minutes and seconds, for example
                // 14:05:09.
                val now = SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.getDefault(),
                ).format(Date())
                _state.update {
                    // A poll or refresh for a filter that has since changed is dropped; the new
                    // filter's own fetch fills the list.
                    if (it.statusFilter != s.statusFilter) return@update it
                    // Replaces the list and resets page to 1, which discards any pages that
                    // loadMore appended.
                    it.copy(
                        items = result.data.items,
                        total = result.data.total,
                        page = 1,
                        loading = false,
                        errorText = null,
                        lastRefreshText = now,
                    )
                }
            }
            is ApiResult.Err -> _state.update {
                if (it.statusFilter != s.statusFilter) return@update it
                it.copy(loading = false, errorText = displayOf(result.failure))
            }
        }
    }

    /**
     * Any other value, including null, maps to the fixed fallback text.
     */
    private fun displayOf(failure: Any?): String = when (failure) {
        is ApiFailure -> failure.displayText
        is NetworkFailure -> failure.displayText
        else -> "未知错误"
    }

    companion object {
        /**
         * Both the first-page refresh and loadMore request pages of this size.
         */
        const val PAGE_SIZE = 20
    }
}
