package com.welderio.meetingrecorder.core.policy

/**
 * Resubmit 行为策略：按钮可见性与提示文案。
 */
object ResubmitPolicy {
    /**
     * 卡片是否显示重新提交按钮。
     * 只有 failed 状态显示按钮，其余状态不显示。
     */
    fun canResubmit(status: String): Boolean = status == "failed"

    /**
     * 错误文案映射。优先级高→低：专用 code > 服务端 message > 兜底。
     */
    fun errorFeedback(code: String, serverMessage: String): String = when (code) {
        "TASK_STATE_CONFLICT" -> "任务状态已变化（当前不是失败态），无需重新提交；列表已刷新"
        "TASK_FORBIDDEN" -> "无权重新提交该任务"
        "TASK_NOT_FOUND" -> "任务不存在或已被删除，请刷新列表"
        "UNAUTHORIZED", "TOKEN_EXPIRED", "TOKEN_INVALID" -> "登录已失效，请重新登录"
        "NETWORK" -> "网络连接失败，请检查网络后重试"
        else -> serverMessage.ifBlank { "重新提交失败，请稍后再试" }
    }

    /**
     * 成功文案。
     */
    fun successFeedback(): String = "已重新提交，任务进入排队（不会再次扣除积分）"
}
