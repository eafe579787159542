/*
 * Runs the recording screen as a phase machine over RecordPhase, kept in one MutableStateFlow that
 * the public actions read and update. Recording moves from IDLE to RECORDING and back and forth
 * with PAUSED. A 200 ms polling loop publishes duration, size and level, and calls autoStop when a
 * configured limit is reached. Both stop and autoStop pass the file through ARCHIVING to READY via
 * archiveStore. From READY, submit uploads the audio and ends either in SUBMITTED or in
 * CONFIRM_AWAITING, where confirm or cancelAwaitingTask settles the task; server calls go through
 * container.call and return ApiResult.
 */
package com.welderio.meetingrecorder.feature.record

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welderio.meetingrecorder.core.archive.ArchivedEntryLoader
import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.models.CancelTaskRequest
import com.welderio.meetingrecorder.core.models.EstimateRequest
import com.welderio.meetingrecorder.core.models.SubmitTaskData
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.MultipartUpload
import com.welderio.meetingrecorder.core.network.NetworkFailure
import com.welderio.meetingrecorder.core.recorder.RecordingLimits
import com.welderio.meetingrecorder.core.recorder.RecordingService
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 录音页状态管理：
 * - 录制中每 200ms 刷新一次已录时长、文件大小与音量
 * - 达到时长或文件大小上限时自动停止录音并归档，写入可见提示
 * - 归档后可预估、提交，并处理待确认任务的确认与取消
 */
class RecordViewModel(
    private val container: AppContainer,
) : ViewModel() {

    /**
     * The single source of truth for the screen; every phase guard below reads its current value
     * before acting, and the UI only sees the read-only view on the next line.
     */
    private val _state = MutableStateFlow(RecordUiState())
    val state: StateFlow<RecordUiState> = _state

    /**
     * The running polling loop, if any; startTick, stop, discard and autoStop cancel it so at most
     * one loop polls the engine.
     */
    private var tickJob: Job? = null

    /**
     * Only IDLE (fresh recording) and PAUSED (resume) proceed; appContext must already be set,
     * because the service start below uses it with !!.
     */
    fun start() {
        val s = _state.value
        if (s.phase == RecordPhase.RECORDING) return
        if (s.phase != RecordPhase.IDLE && s.phase != RecordPhase.PAUSED) return

        if (s.phase == RecordPhase.IDLE) {
            // A null result from the engine ends start silently, with no phase change, service or
            // tick loop.
            container.recordingEngine.start() ?: return
            _state.update { it.copy(phase = RecordPhase.RECORDING, level = 0f, errorText = null, hint = null) }
        } else {
            container.recordingEngine.resume()
            _state.update { it.copy(phase = RecordPhase.RECORDING) }
        }
        RecordingService.start(appContext!!)
        startTick()
    }

    /**
     * The tick loop is not cancelled here, so while paused it keeps polling the engine,
     * overwriting level and checking limits; the next start replaces it through startTick.
     */
    fun pause() {
        if (_state.value.phase != RecordPhase.RECORDING) return
        container.recordingEngine.pause()
        _state.update { it.copy(phase = RecordPhase.PAUSED, level = 0f) }
    }

    /**
     * Works from RECORDING or PAUSED; any other phase, including ARCHIVING, makes repeated calls a
     * no-op.
     */
    fun stop() {
        val s = _state.value
        if (s.phase != RecordPhase.RECORDING && s.phase != RecordPhase.PAUSED) return
        // Cancelling the loop first stops it from publishing ticks or calling autoStop on an
        // engine that is being stopped.
        tickJob?.cancel()
        val duration = container.recordingEngine.durationMs
        val file = container.recordingEngine.stop()
        RecordingService.stop(appContext!!)
        if (file == null) {
            _state.update { it.copy(phase = RecordPhase.IDLE, errorText = "录音失败，请重新录制") }
            return
        }
        // ARCHIVING blocks start, stop, discard, submit and loadArchived until the coroutine below
        // moves on.
        _state.update {
            it.copy(phase = RecordPhase.ARCHIVING, elapsedMs = duration, fileSizeBytes = file.length(), level = 0f, errorText = null)
        }
        viewModelScope.launch {
            // runCatching turns a thrown exception into null, so a failed archive and a null entry
            // both return the screen to IDLE with a save error.
            val entry = runCatching { container.archiveStore.archive(file, duration) }.getOrNull()
            if (entry == null) {
                _state.update { it.copy(phase = RecordPhase.IDLE, errorText = "录音保存失败（存储异常），请重试") }
                return@launch
            }
            // lastDurationMs and lastFileSizeBytes set here are what loadEstimate and submit use
            // later; clientRequestId is kept as it was.
            _state.update {
                it.copy(
                    phase = RecordPhase.READY,
                    currentEntryId = entry.id,
                    lastDurationMs = duration,
                    lastFileSizeBytes = entry.fileSizeBytes,
                    elapsedMs = duration,
                    fileSizeBytes = entry.fileSizeBytes,
                    level = 0f,
                )
            }
        }
    }

    fun loadArchived(entryId: String) {
        // Loading is refused while a recording, archive, upload or confirmation is in progress;
        // IDLE, READY and SUBMITTED allow it.
        if (_state.value.phase in listOf(RecordPhase.RECORDING, RecordPhase.PAUSED, RecordPhase.ARCHIVING, RecordPhase.SUBMITTING, RecordPhase.CONFIRM_AWAITING)) return
        when (val result = ArchivedEntryLoader.plan(
            container.archiveStore.loadAll(),
            entryId,
            { container.archiveStore.exists(it) },
        )) {
            is ArchivedEntryLoader.LoadResult.Loaded -> {
                // A loaded entry replaces the whole READY context, clears the estimate and any
                // earlier submission data, and gets a fresh clientRequestId.
                val entry = result.entry
                _state.update {
                    it.copy(
                        phase = RecordPhase.READY,
                        currentEntryId = entry.id,
                        lastDurationMs = entry.durationMs,
                        lastFileSizeBytes = entry.fileSizeBytes,
                        elapsedMs = entry.durationMs,
                        fileSizeBytes = entry.fileSizeBytes,
                        level = 0f,
                        errorText = null,
                        hint = "已载入历史录音，可直接提交转会议记录",
                        estimate = null,
                        submitData = null,
                        confirmErrorText = null,
                        clientRequestId = UUID.randomUUID().toString(),
                    )
                }
            }
            // The three non-loaded outcomes only set a hint, so the phase and current entry stay
            // as they were.
            ArchivedEntryLoader.LoadResult.AlreadySubmitted ->
                _state.update { it.copy(hint = "该录音已提交过，请在任务列表查看进度") }
            ArchivedEntryLoader.LoadResult.FileMissing ->
                _state.update { it.copy(hint = "录音文件已丢失或被清理，无法提交") }
            ArchivedEntryLoader.LoadResult.NotFound ->
                _state.update { it.copy(hint = "录音不存在或已被删除") }
        }
    }

    fun discard() {
        val s = _state.value
        when (s.phase) {
            // An active recording is thrown away through the engine and the state resets to
            // defaults with a new clientRequestId.
            RecordPhase.RECORDING, RecordPhase.PAUSED -> {
                tickJob?.cancel()
                container.recordingEngine.discard()
                RecordingService.stop(appContext!!)
                _state.update { RecordUiState(clientRequestId = UUID.randomUUID().toString()) }
            }
            RecordPhase.READY -> {
                // In READY the archived entry is deleted in the background and any failure is
                // swallowed; the state reset below does not wait for it.
                s.currentEntryId?.let { id ->
                    viewModelScope.launch { runCatching { container.archiveStore.delete(id) } }
                }
                _state.update { RecordUiState(clientRequestId = UUID.randomUUID().toString()) }
            }
            else -> Unit
        }
    }

    /**
     * Only READY asks for an estimate, using the duration captured when the call starts; a failure
     * sets errorText but leaves the phase alone.
     */
    fun loadEstimate() {
        val s = _state.value
        if (s.phase != RecordPhase.READY) return
        viewModelScope.launch {
            when (val r = container.call { container.api.estimate(EstimateRequest(s.lastDurationMs)) }) {
                is ApiResult.Ok -> _state.update { it.copy(estimate = r.data, errorText = null) }
                is ApiResult.Err -> _state.update { it.copy(errorText = displayOf(r.failure)) }
            }
        }
    }

    fun submit() {
        val s = _state.value
        if (s.phase != RecordPhase.READY || s.currentEntryId == null) return
        // The entry is looked up again from the store rather than taken from state; if it is not
        // found, the error is set and run returns Unit.
        val entry = container.archiveStore.loadAll().firstOrNull { it.id == s.currentEntryId } ?: return run {
            _state.update { it.copy(errorText = "录音文件不存在，请重新录制") }
        }
        if (!container.archiveStore.exists(entry)) {
            _state.update { it.copy(errorText = "录音文件不存在，请重新录制") }
            return
        }
        // Limits are checked with the stored duration and size against the current config, so an
        // over-limit file fails before any upload.
        val precheck = RecordingLimits.checkForSubmit(
            durationMs = s.lastDurationMs,
            fileSizeBytes = s.lastFileSizeBytes,
            capBytes = container.appConfig.maxAudioSizeBytes,
            maxDurationMinutes = container.appConfig.maxAudioDurationMinutes,
        )
        if (precheck is RecordingLimits.SubmitCheck.Fail) {
            _state.update { it.copy(errorText = precheck.reason) }
            return
        }
        // Moving to SUBMITTING before launching makes repeated submit calls fail the READY guard.
        _state.update { it.copy(phase = RecordPhase.SUBMITTING, errorText = null) }
        viewModelScope.launch {
            val r = container.call {
                // The audio stream is opened lazily inside the lambda passed to audioPart; a null
                // stream becomes an IOException.
                val audioPart = MultipartUpload.audioPart(entry.fileName, entry.fileSizeBytes) {
                    container.archiveStore.openAudio(entry) ?: throw IOException("录音文件无法读取")
                }
                container.uploadApi.submitTask(
                    audio = audioPart,
                    durationMs = MultipartUpload.textPart(s.lastDurationMs.toString()),
                    clientRequestId = MultipartUpload.textPart(s.clientRequestId),
                    title = MultipartUpload.textPart(defaultTitle()),
                    confirmMode = MultipartUpload.textPart(MultipartUpload.CONFIRM_MODE_TWO_PHASE),
                )
            }
            // A failed upload returns to READY with the same clientRequestId, so a retry sends the
            // same id.
            when (r) {
                is ApiResult.Ok -> handleSubmitOk(r.data, entry.id)
                is ApiResult.Err -> _state.update { it.copy(phase = RecordPhase.READY, errorText = displayOf(r.failure)) }
            }
        }
    }

    /**
     * Status "awaiting_confirm" leaves the archive entry unmarked and waits for confirm; any other
     * status marks the entry right away and finishes.
     */
    private suspend fun handleSubmitOk(data: SubmitTaskData, entryId: String) {
        if (data.task.status == "awaiting_confirm") {
            _state.update { it.copy(phase = RecordPhase.CONFIRM_AWAITING, submitData = data, confirmErrorText = null) }
            return
        }
        markEntrySubmitted(data.task.taskNo, data.task.status)
        _state.update { it.copy(phase = RecordPhase.SUBMITTED, submitData = data) }
    }

    /**
     * The entry id comes from the state at call time; with no current entry, nothing is marked.
     */
    private suspend fun markEntrySubmitted(taskNo: String, statusSnapshot: String) {
        val entryId = _state.value.currentEntryId ?: return
        container.archiveStore.markSubmitted(entryId, taskNo, statusSnapshot)
    }

    fun confirm() {
        val s = _state.value
        val taskNo = s.submitData?.task?.taskNo ?: return
        // Both a task number and the CONFIRM_AWAITING phase are required.
        if (s.phase != RecordPhase.CONFIRM_AWAITING) return
        viewModelScope.launch {
            when (val r = container.call { container.api.confirm(taskNo) }) {
                is ApiResult.Ok -> {
                    // The archive entry records the status returned by confirm, not the one from
                    // the submit response.
                    markEntrySubmitted(taskNo, r.data.status)
                    _state.update { it.copy(phase = RecordPhase.SUBMITTED, confirmErrorText = null) }
                }
                is ApiResult.Err -> {
                    val failure = r.failure
                    // Only the CONFIRM_EXPIRED code is singled out; the fresh clientRequestId
                    // gives the next submit a new id.
                    if (failure is ApiFailure && failure.code == "CONFIRM_EXPIRED") {
                        // 确认过期：回到 READY 并清空残留 submitData
                        _state.update { it.copy(phase = RecordPhase.READY, submitData = null, confirmErrorText = null, clientRequestId = UUID.randomUUID().toString()) }
                    } else {
                        // Other failures keep CONFIRM_AWAITING and show the error in confirmErrorText,
                        // so confirm or cancel can be tried again.
                        _state.update { it.copy(confirmErrorText = displayOf(failure)) }
                    }
                }
            }
        }
    }

    fun cancelAwaitingTask() {
        // No phase is checked; a task number in submitData is enough. A failed cancel keeps the
        // phase and shows its text in confirmErrorText.
        val taskNo = _state.value.submitData?.task?.taskNo ?: return
        viewModelScope.launch {
            when (val r = container.call { container.api.cancelTask(taskNo, CancelTaskRequest("用户在确认弹窗取消")) }) {
                is ApiResult.Ok -> _state.update { it.copy(phase = RecordPhase.READY, hint = "已取消本次提交", submitData = null, confirmErrorText = null, clientRequestId = UUID.randomUUID().toString()) }
                is ApiResult.Err -> _state.update { it.copy(confirmErrorText = displayOf(r.failure)) }
            }
        }
    }

    /**
     * No phase guard: any state is replaced by defaults plus a new clientRequestId and a hint.
     */
    fun resetForNext() {
        _state.update {
            RecordUiState(clientRequestId = UUID.randomUUID().toString()).copy(hint = "已提交，可在「任务」页查看进度")
        }
    }

    /**
     * confirmErrorText is separate and is not cleared here.
     */
    fun clearError() = _state.update { it.copy(errorText = null) }

    /** 录制中计时 + 上限检测。每 200ms 刷新一次，达到上限时自动停止。 */
    private fun startTick() {
        // Starting again after resume cancels the old loop first, so only one loop publishes
        // ticks.
        tickJob?.cancel()
        tickJob = viewModelScope.launch {
            while (isActive) {
                val engine = container.recordingEngine
                val duration = engine.durationMs
                val fileSize = engine.currentFileSizeBytes()
                val maxSize = container.appConfig.maxAudioSizeBytes

                // The limit is compared in milliseconds as a Long; with 60 minutes it is 60 ×
                // 60,000 = 3,600,000 ms. Duration is checked before size.
                if (duration >= container.appConfig.maxAudioDurationMinutes * 60_000L) {
                    autoStop("已达 ${container.appConfig.maxAudioDurationMinutes} 分钟上限，已自动结束")
                    break
                }
                if (RecordingLimits.shouldAutoStopBySize(fileSize, maxSize)) {
                    autoStop("录音文件已达到 ${container.appConfig.maxAudioSizeMb}MB 上限，已自动结束")
                    break
                }
                // Level and the tick update are read only when no limit was hit, so the last
                // published values are from the previous poll.
                val level = engine.currentLevel()
                _state.update { it.copy(elapsedMs = duration, fileSizeBytes = fileSize, level = level) }
                // Limits are seen only at poll time, so the stop happens on the first poll at or
                // past a limit.
                delay(200)
            }
        }
    }

    /** 因时长/大小达到上限而自动停止录音并归档，同时记录提示 */
    private fun autoStop(reason: String) {
        // When reached from the tick loop, this cancels the calling loop itself; the caller then
        // breaks out at once.
        tickJob?.cancel()
        // Same sequence as stop, except that every message is prefixed with the limit reason.
        val duration = container.recordingEngine.durationMs
        val file = container.recordingEngine.stop()
        RecordingService.stop(appContext!!)
        if (file == null) {
            // Both an engine failure and an archive failure show the limit reason followed by the
            // failure text that stop() shows, so the user learns the recording was lost.
            _state.update { it.copy(phase = RecordPhase.IDLE, errorText = "$reason；录音失败，请重新录制") }
            return
        }
        _state.update {
            it.copy(phase = RecordPhase.ARCHIVING, elapsedMs = duration, fileSizeBytes = file.length(), level = 0f, errorText = null)
        }
        // The archive runs in its own viewModelScope coroutine, so cancelling the tick job does
        // not cancel it.
        viewModelScope.launch {
            val entry = runCatching { container.archiveStore.archive(file, duration) }.getOrNull()
            if (entry == null) {
                _state.update { it.copy(phase = RecordPhase.IDLE, errorText = "$reason；录音保存失败（存储异常），请重试") }
                return@launch
            }
            // The reason stays in errorText after READY, so the user sees why recording ended.
            // elapsedMs was already set in the ARCHIVING update.
            _state.update {
                it.copy(
                    phase = RecordPhase.READY,
                    currentEntryId = entry.id,
                    lastDurationMs = duration,
                    lastFileSizeBytes = entry.fileSizeBytes,
                    fileSizeBytes = entry.fileSizeBytes,
                    level = 0f,
                    errorText = reason,
                )
            }
        }
    }

    /**
     * The title comes from the clock at upload time, not from when the recording was made.
     */
    private fun defaultTitle(): String = DurationFormatter.defaultRecordingTitle(System.currentTimeMillis())

    /**
     * Server and network failures carry their own display text; any other type gets a fixed
     * fallback message.
     */
    private fun displayOf(failure: Any?): String = when (failure) {
        is ApiFailure -> failure.displayText
        is NetworkFailure -> failure.displayText
        else -> "未知错误"
    }

    companion object {
        // 用于启动/停止录音 Service
        @Volatile var appContext: Context? = null
    }
}
