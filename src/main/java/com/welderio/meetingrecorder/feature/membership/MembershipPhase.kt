/*
 * Lists the states a membership purchase screen can be in.
 */
package com.welderio.meetingrecorder.feature.membership

enum class MembershipPhase {
    LOADING,
    READY,        // 可购买
    NOT_OPEN,
    PURCHASING,
    LAUNCHED,
    POLLING,
    SUCCESS,
    FAILED,       // 失败（可重试）
}
