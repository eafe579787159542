package com.welderio.meetingrecorder.core.network

/**
 * 调用失败的归一化错误信息。[displayText] 走统一的中文映射：
 * 优先按 `code` 查预置表，未命中再用 `message`，
 * `message` 为空白时给「未知错误（码）」兜底。
 */
data class ApiFailure(
    val httpStatus: Int,
    val code: String,
    val message: String,
    val requestId: String? = null,
) {
    /** UI 层应展示的文案。 */
    val displayText: String
        get() = ErrorCodeTexts.forCode(code)
            ?: message.ifBlank { "未知错误（$code）" }
}
