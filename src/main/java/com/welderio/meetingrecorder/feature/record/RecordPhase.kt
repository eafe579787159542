/*
 * Eight plain phase constants that carry no data or transition rules of their own.
 */
package com.welderio.meetingrecorder.feature.record

/**
 * 录音主流程的阶段状态。
 */
enum class RecordPhase {
    IDLE,
    RECORDING,
    PAUSED,
    ARCHIVING,
    READY,
    SUBMITTING,
    CONFIRM_AWAITING,
    SUBMITTED
}
