/*
 * Wraps a network failure reason into a user-facing retry message.
 */
package com.welderio.meetingrecorder.core.network

data class NetworkFailure(val reason: String) {
    val displayText: String get() = "网络连接失败：$reason，请检查网络后重试"
}
