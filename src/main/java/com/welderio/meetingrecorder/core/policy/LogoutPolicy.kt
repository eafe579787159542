package com.welderio.meetingrecorder.core.policy

/**
 * 登录态过期 → 强制登出策略。
 */
object LogoutPolicy {
    /**
     * 触发强制登出的 code 集合。
     */
    val FORCED_LOGOUT_CODES: Set<String> = setOf("TOKEN_EXPIRED", "TOKEN_INVALID")

    /**
     * 是否触发强制登出。三条件须同时满足：
     * 1. HTTP 状态为 401 Unauthorized
     * 2. code 属于 forced logout 集合
     * 3. hasStoredToken = true（本地确有 token）
     */
    fun shouldForceLogout(httpStatus: Int, code: String?, hasStoredToken: Boolean): Boolean {
        // A 401 with code "UNAUTHORIZED", or with no stored token, returns false.
        return httpStatus == 401 &&
            hasStoredToken &&
            code in FORCED_LOGOUT_CODES
    }
}
