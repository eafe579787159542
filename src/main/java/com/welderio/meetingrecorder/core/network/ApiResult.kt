/*
 * Success carries data plus an optional requestId; Err wraps a failure value.
 */
package com.welderio.meetingrecorder.core.network

/**
 * 统一调用结果。成功携带业务数据与 requestId；失败携带错误信息。
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val data: T, val requestId: String?) : ApiResult<T>
    data class Err(val failure: Any) : ApiResult<Nothing>
}
