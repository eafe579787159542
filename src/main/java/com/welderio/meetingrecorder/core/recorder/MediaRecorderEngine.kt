package com.welderio.meetingrecorder.core.recorder

import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * 录音引擎。封装 MediaRecorder：麦克风采集 → AAC/M4A 落文件。
 * 默认时钟使用 SystemClock.elapsedRealtime。
 *
 * 统一时钟语义：[durationMs] 表示**实际采集时间**，暂停时冻结、恢复后从冻结值继续累计
 * （不回零，也不把暂停时间计入 — 见 [RecordingClock]）。
 *
 * 编码参数：单声道、采样率 [SAMPLING_RATE_HZ]、编码码率 [ENCODE_BIT_RATE]。
 *
 * 结束策略：stop 调用 MediaRecorder.stop 完成文件并返回；
 * discard 停止并释放后删除当前文件。
 */
class MediaRecorderEngine(
    private val outputDir: File,
    private val clock: RecordingClock = RecordingClock { SystemClock.elapsedRealtime() },
) : RecordingEngine {

    companion object {
        /** 单声道。 */
        private const val CHANNELS = 1
        /** 采样率 48 kHz。 */
        private const val SAMPLING_RATE_HZ = 48_000
        /** 编码码率 48 kbps。 */
        private const val ENCODE_BIT_RATE = 48_000
    }

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    /** 录音是否处于活跃（start 成功后）。 */
    var isActive: Boolean = false
        private set

    /** 实际采集耗时（ms）：未暂停时随时钟推进；暂停时冻结（既不回零也不继续累计）。 */
    override val durationMs: Long
        get() = clock.elapsedMs()

    /**
     * 开始录音。
     * @param fileNamePrefix 文件名前缀
     * @return 输出音频文件；失败返回 null
     */
    fun start(fileNamePrefix: String = "recording"): File? {
        // Stops and releases any earlier recorder and resets the clock, so a repeated start counts
        // from zero; the earlier file is kept.
        stopInternal(releaseOnly = true) // 防重入：先停旧实例

        val file = File(outputDir, "$fileNamePrefix-${System.currentTimeMillis()}.m4a")
        file.parentFile?.mkdirs()
        var rec: MediaRecorder? = null
        try {
            // Clears any file already at this path before recording.
            file.delete()
            rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder()
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // 麦克风采集，MPEG-4 容器 + AAC 编码
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and its parameters, then prepare, then start.
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 单声道 + 采样率 48k + 编码码率 48k
            rec.setAudioSamplingRate(SAMPLING_RATE_HZ)
            rec.setAudioChannels(CHANNELS)
            rec.setAudioEncodingBitRate(ENCODE_BIT_RATE)
            // 不在 MediaRecorder 层限制时长
            rec.setMaxDuration(Int.MAX_VALUE)
            rec.setOutputFile(file.absolutePath)
            rec.setOnErrorListener { _, what, extra ->
                listener?.onError("录音编码错误（what=$what extra=$extra），已自动暂停")
                pause() // error 后自动暂停录音
            }
            rec.prepare()
            rec.start()
            // These fields are set only after start succeeds, so a failed start leaves the engine
            // inactive with no recorder.
            recorder = rec
            outputFile = file
            isActive = true
            // 起录即开始实际采集计时
            clock.start()
            return file
        } catch (e: Exception) {
            // The recorder made here is not in the field yet, so it is released by itself.
            rec?.release()
            releaseRecorder()
            isActive = false
            listener?.onError("录音启动失败：${e.message ?: e.javaClass.simpleName}")
            return null
        }
    }

    /** 暂停录音并冻结计时。 */
    fun pause() {
        // Guarded by the clock, so pausing twice or while idle does nothing.
        if (!clock.isRunning) return
        try {
            recorder?.pause()
        } catch (_: Exception) { /* 暂停失败不影响已录部分 */ }
        // The clock freezes even if the recorder's pause threw.
        clock.pause()
    }

    /** 恢复录音并继续计时。 */
    fun resume() {
        if (!isActive) return
        try {
            recorder?.resume()
        } catch (e: Exception) {
            listener?.onError("录音恢复失败：${e.message ?: e.javaClass.simpleName}")
            // On failure the clock stays frozen and isActive stays true.
            return
        }
        clock.resume()
    }

    /**
     * stop（finalize）：返回完整可听音频文件。
     * @return 输出音频文件；失败或空文件返回 null（并回调 onError）
     */
    fun stop(): File? {
        val file = outputFile
        // The clock freezes at the captured time, so durationMs stops growing once recording ends.
        clock.pause()
        try {
            recorder?.stop() // finalize：写入 Moov atom，音频可被正确 seek/解析
        } catch (_: Exception) {
            releaseRecorder()
            isActive = false
            listener?.onError("录音被异常终止，请重新录制")
            return null
        }
        // outputFile is not cleared, so currentFile still returns the finished file.
        releaseRecorder()
        isActive = false
        // A missing or zero-length file counts as failure and is deleted.
        if (file != null && file.exists() && file.length() > 0L) {
            return file
        }
        file?.delete()
        listener?.onError("录音文件为空，请重新录制")
        return null
    }

    /** 丢弃录音：停止并释放录音器，删除当前音频文件。 */
    fun discard() {
        val file = outputFile
        stopInternal(releaseOnly = true)
        file?.delete()
    }

    // ---- RecordingEngine ----

    override fun currentFileSizeBytes(): Long = outputFile?.length() ?: 0L

    override fun currentFile(): File? = outputFile

    /**
     * 当前采集电平（已归一化 0..1）。
     * 暂停时不采样 maxAmplitude，直接返回 0；仅活跃采集时真采样。
     */
    override fun currentLevel(): Float {
        // When paused or idle, returns 0 without querying the recorder.
        if (!clock.isRunning) return 0f
        return try {
            val raw = recorder?.maxAmplitude ?: 0 // 0 | 1..32767
            normalizeAmplitude(raw)
        } catch (_: Exception) {
            0f
        }
    }

    /** 停止录音（releaseOnly 时先调用 stop）、释放录音器并复位时钟；不删文件。 */
    private fun stopInternal(releaseOnly: Boolean) {
        try {
            if (releaseOnly) {
                // stop throws when the recorder never started or already stopped; that is ignored
                // so release still runs.
                recorder?.stop()
            }
        } catch (_: Exception) {
            // already stopped / abnormal
        }
        releaseRecorder()
        clock.reset()
        isActive = false
    }

    private fun releaseRecorder() {
        recorder?.release()
        recorder = null
    }

    /** 录音异常回调。 */
    var listener: Listener? = null

    interface Listener {
        fun onError(message: String)

        /** 自动停录回调。 */
        fun onAutoStop(reason: String)
    }
}

/**
 * Clamps to 0..32767, so 16384 gives about 0.5 and negative input gives 0.
 */
fun normalizeAmplitude(raw: Int): Float = (raw.coerceIn(0, 32767)) / 32767f
