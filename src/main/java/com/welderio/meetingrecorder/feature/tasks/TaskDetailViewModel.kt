/*
 * Backs the task detail screen by exposing one TaskDetailUiState flow that the actions update with
 * copy-on-update. Fetch results go through container.call and land in task, files or errorText.
 * Polling and the cancel countdown run as separate coroutines kept in pollJob and countdownJob,
 * and each can have only one live instance. Cancel and resubmit use flags in the state to ignore
 * repeat taps. File download and Word export save into the system Downloads folder through
 * ApiDownloader, then try to open a share sheet, and both need the companion context to be set
 * first.
 */
package com.welderio.meetingrecorder.feature.tasks

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.export.DocxExporter
import com.welderio.meetingrecorder.core.export.FileShareHelper
import com.welderio.meetingrecorder.core.models.CancelTaskRequest
import com.welderio.meetingrecorder.core.network.ApiDownloader
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiPaths
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure
import com.welderio.meetingrecorder.core.network.parseErrorBody
import com.welderio.meetingrecorder.core.policy.ResubmitPolicy
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 任务详情页：
 *  - 静默轮询任务详情；终态即停
 *  - 取消 + 取消窗口倒计时
 *  - 可重新提交时重新提交
 *  - 展开内嵌预览（Markdown 原文）
 *  - 下载文件 / 导出 Word
 */
class TaskDetailViewModel(
    private val container: AppContainer,
    private val taskNo: String,
) : ViewModel() {

    /**
     * Every write goes through update with copy, so coroutines changing different fields do not
     * overwrite each other's changes.
     */
    private val _state = MutableStateFlow(TaskDetailUiState(taskNo = taskNo))
    val state: StateFlow<TaskDetailUiState> = _state

    /**
     * Null or inactive means no loop is running; startPolling checks this, and stopPolling and
     * refreshSilently cancel it.
     */
    private var pollJob: Job? = null
    private var countdownJob: Job? = null

    /** 进入即拉一次 + 启动轮询。 */
    fun onAppear() {
        // The poll loop waits a full interval before its first fetch, so this immediate refresh is
        // what fills the screen on entry.
        refresh()
        startPolling()
    }

    fun stopPolling() {
        // Clearing the reference lets the next startPolling launch a fresh loop.
        pollJob?.cancel(); pollJob = null
    }

    fun startPolling() {
        // 若已有活跃 job，直接复用，不再创建第二个轮询循环。
        val current = pollJob
        if (current != null && current.isActive) return
        pollJob = viewModelScope.launch {
            // Values of zero or below are raised to one second, so 5 gives a 5000 ms delay and 0
            // gives 1000 ms; the value is read once per launched loop.
            val interval = max(
                1,
                container.appConfig.pollIntervalSeconds,
            ).toLong()
            // Runs until the job is cancelled by stopPolling, by refreshSilently on a terminal
            // status, or when viewModelScope is cleared.
            while (true) {
                delay(interval * 1000L)
                refreshSilently()
            }
        }
    }

    /** 手动刷新。 */
    fun refresh() {
        viewModelScope.launch { doFetch() }
    }

    private suspend fun refreshSilently() {
        // 终态即停
        val s = _state.value.task?.status
        // Before the first successful fetch the task is null, so fetching goes on. Cancelling from
        // inside the loop takes effect at its next delay, so no further fetch runs.
        if (s != null && s in setOf("succeeded", "failed", "cancelled")) {
            pollJob?.cancel()
            return
        }
        doFetch()
    }

    private suspend fun doFetch() {
        // On success, task and files are replaced and the error is cleared. On failure only
        // errorText changes, so the last loaded task stays visible.
        when (val r = container.call { container.api.taskDetail(taskNo) }) {
            is ApiResult.Ok -> _state.update {
                it.copy(task = r.data.task, files = r.data.files, errorText = null)
            }
            is ApiResult.Err -> _state.update { it.copy(errorText = displayOf(r.failure)) }
        }
    }

    fun cancel() {
        // The cancelling flag turns repeat calls into no-ops while a cancel request is pending.
        if (_state.value.cancelling) return
        viewModelScope.launch {
            _state.update { it.copy(cancelling = true) }
            when (val r = container.call { container.api.cancelTask(taskNo, CancelTaskRequest()) }) {
                is ApiResult.Ok -> {
                    // Any status other than "cancelled" means the request was accepted but the
                    // engine is still running. Refund text appears only for a positive count, for
                    // example 3 gives "已取消，已退 3 积分".
                    val cancelled = r.data.status == "cancelled"
                    val msg = if (cancelled) {
                        val refunded = if (r.data.refundedPoints > 0) "，已退 ${r.data.refundedPoints} 积分" else ""
                        "已取消$refunded"
                    } else {
                        "取消已受理（引擎执行中），退分将在引擎确认后到账"
                    }
                    _state.update { it.copy(cancelling = false, infoText = msg) }
                    // Fetches again after the flag is cleared so the shown task reflects the
                    // server's final status.
                    doFetch() // 拉一次最终态
                }
                is ApiResult.Err -> _state.update {
                    it.copy(cancelling = false, errorText = displayOf(r.failure))
                }
            }
        }
    }

    fun resubmit() {
        val current = _state.value
        val t = current.task ?: return
        // Needs a loaded task, no resubmit in flight, and ResubmitPolicy approval of the current
        // status.
        if (current.resubmitting || !ResubmitPolicy.canResubmit(t.status)) return
        viewModelScope.launch {
            _state.update { it.copy(resubmitting = true, errorText = null, infoText = null) }
            when (val r = container.call { container.api.resubmitTask(taskNo) }) {
                is ApiResult.Ok -> {
                    // 乐观更新状态（空则视为 pending）
                    _state.update {
                        // Builds the new task from the snapshot t taken before the request,
                        // keeping its other fields and replacing only status and maxAttempts.
                        it.copy(
                            resubmitting = false,
                            task = t.copy(status = r.data.status.ifBlank { "pending" },
                                maxAttempts = r.data.maxAttempts),
                            infoText = ResubmitPolicy.successFeedback(),
                        )
                    }
                    // Polling may have stopped on a terminal status. If the loop is still active,
                    // startPolling does nothing.
                    startPolling() // 新一轮尝试，重启轮询
                }
                is ApiResult.Err -> {
                    val f = r.failure
                    // An ApiFailure supplies its own code and message. Any other failure becomes
                    // code "NETWORK" with the NetworkFailure reason, or an empty message.
                    val (code, msg) = if (f is ApiFailure) f.code to f.message
                    else "NETWORK" to ((f as? NetworkFailure)?.reason ?: "")
                    _state.update {
                        it.copy(
                            resubmitting = false,
                            errorText = ResubmitPolicy.errorFeedback(code, msg),
                        )
                    }
                    // 状态已变（如已成功/取消）→ 刷新真实状态
                    if (code == "TASK_STATE_CONFLICT") doFetch()
                }
            }
        }
    }

    /** 展开内嵌预览：已有原文则直接展开，否则拉取结果原文，失败给出错误提示。 */
    fun loadMarkdown() {
        // Markdown that was already fetched is reused without a network call.
        if (_state.value.markdown != null) {
            _state.update { it.copy(previewVisible = true) }
            return
        }
        viewModelScope.launch {
            try {
                val resp = container.api.taskResult(taskNo)
                if (resp.isSuccessful) {
                    // An empty body is stored as "", which still counts as cached for later calls.
                    val md = resp.body()?.string().orEmpty()
                    _state.update { it.copy(markdown = md, previewVisible = true, errorText = null) }
                } else {
                    // If the error body cannot be parsed, the fallback shows the status, for
                    // example "预览失败（HTTP 404）".
                    val f = parseErrorBody(resp.errorBody()?.string())
                    _state.update {
                        it.copy(errorText = f?.displayText ?: "预览失败（HTTP ${resp.code()}）")
                    }
                }
            } catch (e: Exception) {
                // Any thrown exception is reported as a connection failure, using "IO" when it has
                // no message.
                _state.update {
                    it.copy(errorText = "网络连接失败：${e.message ?: "IO"}，请重试")
                }
            }
        }
    }

    fun closePreview() { _state.update { it.copy(previewVisible = false) } }

    /**
     * 下载文件到系统「下载」目录，完成后尝试分享并给出提示文案。
     * Context 取自伴生对象中设置的 [context]。
     */
    fun download(kind: String) {
        val current = _state.value
        // Does nothing when the file list has no entry of that kind.
        val meta = current.files.firstOrNull { it.kind == kind } ?: return
        viewModelScope.launch {
            val url = ApiPaths.fileDownloadUrl(
                container.baseUrl,
                taskNo,
                kind,
                null,
            )
            // A blank file name falls back to the title or taskNo plus the kind, for example
            // "Weekly" and "pdf" give "Weekly.pdf".
            val fileName = if (meta.fileName.isNotBlank()) meta.fileName
            else (current.task?.title ?: taskNo) + "." + kind
            // When the metadata has no MIME type, "pdf" maps to application/pdf and every other
            // kind to text/markdown.
            val mime = meta.mimeType ?: (if (kind == "pdf") "application/pdf" else "text/markdown")
            // context!! throws if the companion context was never set.
            val result = ApiDownloader.downloadToDownloads(
                context = context!!,
                client = container.okHttpClient,
                url = url,
                fileName = fileName,
                mimeType = mime,
            )
            when (result) {
                is ApiDownloader.DownloadResult.Saved ->
                    handleSaved(result, mime)
                is ApiDownloader.DownloadResult.Failed ->
                    _state.update { it.copy(downloadMessage = result.displayText) }
            }
        }
    }

    /**
     * 导出 **Word (.docx)** 到系统「下载」目录。优先用已拉取的预览 markdown，否则现拉一次
     * 结果原文，再由 [DocxExporter] 本地生成 docx。
     */
    fun downloadWord() {
        viewModelScope.launch {
            // 优先复用已拉取的预览 markdown，否则现拉一次
            val md = _state.value.markdown ?: fetchMarkdownText()
            // Null means the fetch failed or was unsuccessful. A successful empty body is "" and
            // still goes on to export.
            if (md == null) {
                _state.update { it.copy(downloadMessage = "无法获取结果内容（任务未完成或已失败）") }
                return@launch
            }
            // Exceptions from DocxExporter are caught and shown in downloadMessage instead of
            // escaping the coroutine.
            val bytes = try {
                DocxExporter.make(md, _state.value.task?.title ?: taskNo)
            } catch (e: Exception) {
                _state.update { it.copy(downloadMessage = "生成 Word 失败：${e.message}") }
                return@launch
            }
            val title = _state.value.task?.title ?: taskNo
            // Replaces characters not allowed in file names, for example "A/B: plan" becomes "A_B_
            // plan.docx".
            val fileName = title.replace(Regex("""[\\/:*?"<>|]"""), "_") + ".docx"
            val mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            // The generated bytes are passed as the payload with an empty URL.
            val result = ApiDownloader.downloadToDownloads(
                context = context!!,
                client = container.okHttpClient,
                url = "",                 // 本地生成，无网络下载阶段
                fileName = fileName,
                mimeType = mime,
                bytePayload = bytes,
            )
            when (result) {
                is ApiDownloader.DownloadResult.Saved -> handleSaved(result, mime)
                is ApiDownloader.DownloadResult.Failed ->
                    _state.update { it.copy(downloadMessage = result.displayText) }
            }
        }
    }

    private fun handleSaved(
        saved: ApiDownloader.DownloadResult.Saved,
        mimeType: String,
    ) {
        // The returned flag only chooses the wording of the saved message; the file stays saved
        // either way.
        val canShare = FileShareHelper.share(
            context = context!!,
            uri = saved.uri,
            fileName = saved.fileName,
            mimeType = mimeType,
        )
        _state.update {
            // The success text goes into downloadMessage. Its wording depends on whether the share
            // sheet could be opened.
            it.copy(downloadMessage = if (canShare)
                "已保存到系统「下载」：${saved.fileName}，请在分享面板中选择微信好友"
            else
                "已保存到系统「下载」：${saved.fileName}")
        }
    }

    /** 拉取预览 markdown 原文（与 [loadMarkdown] 同源），失败返 null。 */
    private suspend fun fetchMarkdownText(): String? = try {
        val resp = container.api.taskResult(taskNo)
        // Returns null on a non-success response or any exception. Unlike loadMarkdown, nothing is
        // stored in state, so every call fetches again.
        if (resp.isSuccessful) resp.body()?.string() else null
    } catch (_: Exception) { null }

    /**
     * Types other than the two failure classes, including null, get the generic text.
     */
    private fun displayOf(failure: Any?): String = when (failure) {
        is ApiFailure -> failure.displayText
        is NetworkFailure -> failure.displayText
        else -> "未知错误"
    }

    /**
     * Clears only the three message fields and leaves task, files and preview as they are.
     */
    fun clearMessages() { _state.update { it.copy(errorText = null, infoText = null, downloadMessage = null) } }

    /** 取消窗口倒计时（从 cancelDeadlineAt 实时算剩余秒，到 0 即停止）。 */
    fun startCountdown() {
        // Only one countdown loop runs at a time.
        if (countdownJob?.isActive == true) return
        countdownJob = viewModelScope.launch {
            while (true) {
                // Stops when there is no task or deadline, or when the task is no longer within
                // its cancel window.
                val deadline = _state.value.task?.cancelDeadlineAt ?: break
                val active = _state.value.task?.withinCancelWindow == true
                if (!active) break
                val left = try {
                    // Whole seconds are truncated, so a deadline 30.7 s away shows 30. A past
                    // deadline gives 0, and an unparseable one also gives 0, which ends the loop.
                    val dl = Instant.parse(deadline).toEpochMilli()
                    ((dl - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
                } catch (e: Exception) { 0L }
                _state.update { it.copy(cancelCountdownSec = left) }
                if (left <= 0) break
                // Recomputes from the wall clock each second instead of decrementing, so delay
                // drift does not pile up.
                delay(1000)
            }
        }
    }

    companion object {
        /** 下载与分享使用的 Context，需在使用前设置。 */
        @Volatile
        var context: Context? = null
    }
}
