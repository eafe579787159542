package com.welderio.meetingrecorder.core.recorder

import java.io.File

/** 录音引擎接口（时长/大小/电平查询）。 */
interface RecordingEngine {
    /** 当前实际采集时长（ms，统一 RecordingClock 语义）。 */
    val durationMs: Long

    /** 当前文件大小（bytes，录制中可读文件大小）。 */
    fun currentFileSizeBytes(): Long

    /** 当前输出文件。 */
    fun currentFile(): File?

    /** 当前采集电平（已归一化 0..1）。 */
    fun currentLevel(): Float
}
