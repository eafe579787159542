/*
 * Maps a login error code to one of two outcomes: refresh the captcha and clear the input, or keep
 * what the user typed. It also trims raw input before use.
 */
package com.welderio.meetingrecorder.core.policy

/**
 * 登录页验证码校验失败处理策略：根据错误码决定是刷新验证码并清空输入，还是保留输入。
 */
object CaptchaPolicy {
    enum class Action {
        /** 刷新验证码并清空输入，让用户重新输入 */
        REFRESH_AND_CLEAR,

        /** 保留用户已输入的内容 */
        KEEP,
    }

    /**
     * Only null and the four listed parameter codes yield KEEP. For example, "WEAK_PASSWORD" keeps
     * the input, while an unlisted "SERVER_ERROR" refreshes and clears it.
     */
    fun decide(errorCode: String?): Action = when (errorCode) {
        "CAPTCHA_MISMATCH",
        "CAPTCHA_EXPIRED",
        "CAPTCHA_REQUIRED",
        "CAPTCHA_USED",
        "CAPTCHA_INVALID",
        "LOGIN_TOO_MANY_ATTEMPTS",
        "INVALID_CREDENTIALS",
        "SMS_CODE_MISMATCH",
        "SMS_CODE_EXPIRED",
        "SMS_CODE_USED",
        "SMS_CODE_SCENE_MISMATCH",
        -> Action.REFRESH_AND_CLEAR

        // 无错误码或参数/格式类错误：保留输入
        null,
        "MISSING_PARAM",
        "INVALID_PARAM",
        "INVALID_PHONE",
        "WEAK_PASSWORD",
        -> Action.KEEP

        else -> Action.REFRESH_AND_CLEAR // 未知错误码保守处理：刷新重输
    }

    /** 输入归一化：trim 空白 */
    fun normalizeInput(raw: String): String = raw.trim()
}
