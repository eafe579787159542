/*
 * Measures active recording time as finished intervals summed in accumulatedMs plus the open
 * interval since startedAt, where a null startedAt means paused or reset. pause folds the open
 * interval into the sum, start and resume open one only if none is open, and reset clears both.
 */
package com.welderio.meetingrecorder.core.recorder

/**
 * 录音统一**累加时钟**（纯逻辑，无随机性）。
 *
 * 语义：
 *  - [start] 起录：未在计时时记录起点；已在计时中则忽略。
 *  - [pause] 冻结：把本段时长累加进累计值，不再随时钟推进。
 *  - [resume] 恢复：从累计值处继续累加时钟差量（既不回零也不计暂停段）。
 *  - [reset] 清零。
 */
class RecordingClock(private val nowMs: () -> Long) {
    private var startedAt: Long? = null

    private var accumulatedMs: Long = 0L

    val isRunning: Boolean get() = startedAt != null

    /** 启动/继续计时。已在计时中则忽略（保留累计）。 */
    fun start() {
        if (startedAt == null) {
            startedAt = nowMs()
        }
    }

    /** 暂停：冻结 elapsed，避免暂停期间继续累计。 */
    fun pause() {
        val s = startedAt ?: return
        val now = nowMs()
        accumulatedMs += (now - s).coerceAtLeast(0L)
        startedAt = null
    }

    /** 恢复：从累计值处继续累加，不归零、不把暂停段计入。 */
    fun resume() {
        if (startedAt != null) return
        start()
    }

    /** 清零。 */
    fun reset() {
        startedAt = null
        accumulatedMs = 0L
    }

    fun elapsedMs(): Long {
        val s =
            startedAt ?: return accumulatedMs
        val now = nowMs()
        // Example: started at 1000, paused at 4000, resumed at 10000, read at 12000 gives 3000 +
        // 2000 = 5000.
        return accumulatedMs + (now - s).coerceAtLeast(0L)
    }
}
