/*
 * Holds a token with its expiry time in epoch milliseconds.
 */
package com.welderio.meetingrecorder.core.network

data class AuthState(
    val token: String?,
    val expiresAtEpochMs: Long,
) {
    val hasToken: Boolean
        get() = !token.isNullOrBlank()

    fun isExpired(): Boolean {
        // Expiry is inclusive: at exactly expiresAtEpochMs the token counts as expired.
        return token.isNullOrBlank() || System.currentTimeMillis() >= expiresAtEpochMs
    }
}
