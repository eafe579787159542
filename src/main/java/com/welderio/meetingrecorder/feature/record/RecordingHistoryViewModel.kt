/*
 * Keeps a UI state of archive entries read from container.archiveStore and replaces the whole list
 * on each reload, which both delete and the status refresh call when they finish. A refresh pass
 * fetches task detail for each target one at a time and saves each returned status. The ticker
 * triggers refresh passes on a fixed interval. Both jobs run in viewModelScope, so they end with
 * the ViewModel.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.archive.ArchiveEntry
import com.welderio.meetingrecorder.core.archive.ArchiveLogic
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 最近录音的归档列表 VM:加载/删除归档,并轮询已提交归档的任务状态后落库。
 */
class RecordingHistoryViewModel(private val container: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(RecordingHistoryUiState())
    val state: StateFlow<RecordingHistoryUiState> = _state

    private var refreshJob: Job? = null
    private var tickerJob: Job? = null

    companion object {
        /** 状态轮询间隔:15 秒 */
        const val STATUS_REFRESH_INTERVAL_MS = 15_000L
    }

    /**
     * Reads the store on the caller's thread and replaces the list rather than merging it.
     */
    fun reload() {
        _state.update { it.copy(entries = container.archiveStore.loadAll()) }
    }

    fun delete(entry: ArchiveEntry) {
        viewModelScope.launch {
            // A delete failure is dropped, but reload still runs, so the list matches whatever the
            // store now holds.
            runCatching { container.archiveStore.delete(entry.id) }
            reload()
        }
    }

    /**
     * 对已提交归档逐条拉 task.detail,校验状态落库。单任务失败保留旧值,
     * 全部完成后若有变化再一次性 reload。
     */
    fun refreshSubmittedStatuses() {
        // A call made while a pass is running returns at once and is not queued.
        if (refreshJob?.isActive == true) return
        // Targets are fixed before launch, so entries submitted during a pass wait for the next
        // call.
        val targets = ArchiveLogic.refreshTargets(container.archiveStore.loadAll())
        if (targets.isEmpty()) return
        refreshJob = viewModelScope.launch {
            var changed = false
            for (entry in targets) {
                val result = container.call {
                    container.api.taskDetail(entry.submittedTaskNo!!)
                }
                when (result) {
                    is ApiResult.Ok -> {
                        val status = result.data.task.status
                        container.archiveStore.updateTaskSnapshot(entry.id, status)
                        // Any Ok result sets this flag, even when the status is unchanged, so one
                        // successful fetch forces a reload.
                        changed = true
                    }
                    is ApiResult.Err -> Unit // 单任务失败保留旧 status,下轮重试
                }
            }
            if (changed) reload()
        }
    }

    /**
     * 启动 15 秒一次的状态轮询;已在运行时不重复启动。
     */
    fun startStatusTicker() {
        if (tickerJob?.isActive == true) return
        tickerJob = viewModelScope.launch {
            while (true) {
                // The delay runs first, so the first refresh comes one interval after start.
                delay(STATUS_REFRESH_INTERVAL_MS)
                refreshSubmittedStatuses()
            }
        }
    }

    fun stopStatusTicker() {
        // This stops future ticks only; a refreshJob already launched keeps running.
        tickerJob?.cancel()
        tickerJob = null
    }
}
