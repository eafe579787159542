/*
 * Pure checks of recording length in milliseconds and file size in bytes. checkForSubmit runs the
 * checks in a fixed order and returns the first failure as a Fail carrying a user-facing message,
 * or Ok. Minute limits are multiplied by 60_000L, so the result is a Long.
 */
package com.welderio.meetingrecorder.core.recorder

/**
 * 录音时长与大小校验（默认最大 480 分钟）。
 */
object RecordingLimits {
    /** 最小时长：1 分钟。 */
    const val MIN_DURATION_MS = 60_000L

    /** 默认最大录音时长 480 分钟。 */
    private const val DEFAULT_MAX_DURATION_MINUTES = 480

    /** 最大时长：8 小时。 */
    const val MAX_DURATION_MS = DEFAULT_MAX_DURATION_MINUTES * 60_000L

    /** 判断时长是否不足最小值（< 1min）。 */
    fun isDurationTooShort(durationMs: Long): Boolean = durationMs < MIN_DURATION_MS

    /** 判断时长是否超阈值。 */
    fun isDurationTooLong(
        durationMs: Long,
        maxDurationMinutes: Int = DEFAULT_MAX_DURATION_MINUTES,
    ): Boolean = durationMs > maxDurationMinutes * 60_000L

    /** 可否提交需组合时长 + 大小，返回第一个失败原因。 */
    fun checkForSubmit(
        durationMs: Long,
        fileSizeBytes: Long,
        capBytes: Long,
        maxDurationMinutes: Int = DEFAULT_MAX_DURATION_MINUTES,
    ): SubmitCheck =
        when {
            // The branches are tested top to bottom, so a zero or negative duration gets its own
            // message before the too-short check, which would also match it.
            durationMs <= 0L -> SubmitCheck.Fail("录音时长无效，请重新录制")
            isDurationTooShort(durationMs) -> SubmitCheck.Fail("录音不足 1 分钟，无法提交")
            // The upper limit is inclusive: with 480 minutes, exactly 28,800,000 ms passes and
            // 28,800,001 fails.
            isDurationTooLong(durationMs, maxDurationMinutes) ->
                SubmitCheck.Fail("录音超过 $maxDurationMinutes 分钟上限，无法提交")
            fileSizeBytes <= 0L -> SubmitCheck.Fail("录音文件为空，请重新录制")
            // A size equal to capBytes still passes here, while shouldAutoStopBySize already
            // returns true at equality.
            fileSizeBytes > capBytes -> SubmitCheck.Fail("录音文件超过大小上限，请分段录制")
            else -> SubmitCheck.Ok
        }

    /** 大小上限（MB→bytes）。 */
    fun sizeCapBytes(maxAudioSizeMb: Int): Long = maxAudioSizeMb * 1024L * 1024L

    /** 是否应按大小自动停录。 */
    fun shouldAutoStopBySize(
        sizeBytes: Long,
        capBytes: Long,
    ): Boolean = sizeBytes >= capBytes

    /** 剩余可录时长（ms，给 UI 显示）。 */
    fun remainingDurationMs(
        elapsedMs: Long,
        maxDurationMinutes: Int = DEFAULT_MAX_DURATION_MINUTES,
    ): Long = (maxDurationMinutes * 60_000L - elapsedMs).coerceAtLeast(0L)

    /** 提交校验结果。 */
    sealed interface SubmitCheck {
        data object Ok : SubmitCheck

        data class Fail(
            val reason: String,
        ) : SubmitCheck
    }
}
