@file:JvmName("ApiServiceKt")

package com.welderio.meetingrecorder.core.network

import java.io.IOException

import kotlinx.serialization.SerializationException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 构建 Retrofit 实现的 [ApiService]。
 *
 * @param baseUrl 若不以 / 结尾会自动追加，保证 Retrofit 相对路径拼接正确。
 */
fun buildApiService(baseUrl: String, client: OkHttpClient): ApiService {
    val normalizedBase = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    val retrofit =
        Retrofit.Builder()
            .baseUrl(normalizedBase)
            .client(client)
            .addConverterFactory(
                contractJson.asConverterFactory("application/json; charset=utf-8".toMediaType()),
            )
            .build()
    return retrofit.create(ApiService::class.java)
}

/**
 * 安全调用 API 的 suspend 函数，统一映射错误类型。
 *
 * - 业务未成功或 data 为空：[ApiFailure]（code EMPTY_DATA）
 * - HTTP 非 2xx（HttpException）：尝试从 response body 解析 `{ error.code }` → [ApiFailure]
 * - 网络异常 / IOException：[NetworkFailure]
 * - 序列化失败（MissingFieldException 等）：[NetworkFailure]（带文字说明）
 */
suspend inline fun <T> safeCall(block: suspend () -> ApiEnvelope<T>): ApiResult<T> {
    // Only the three exception types below are caught. Anything else, including coroutine
    // cancellation, reaches the caller.
    return try {
        val envelope = block()
        // Read into a local so the null check smart-casts data for Ok.
        val data = envelope.data
        // Both success == false and a null data give EMPTY_DATA with status 200.
        if (envelope.success && data != null) {
            ApiResult.Ok(data, envelope.requestId)
        } else {
            ApiResult.Err(
                ApiFailure(
                    httpStatus = 200,
                    code = "EMPTY_DATA",
                    message = "响应数据为空",
                    requestId = envelope.requestId,
                ),
            )
        }
    } catch (e: HttpException) {
        val errorBodyStr = e.response()?.errorBody()?.string()
        // If no error code can be parsed, the code falls back to the status, e.g. HTTP 503 gives
        // "HTTP_503".
        val parsed = parseErrorBody(errorBodyStr, httpStatus = e.code())
        ApiResult.Err(
            parsed ?: ApiFailure(
                httpStatus = e.code(),
                code = "HTTP_${e.code()}",
                message = "请求失败（HTTP ${e.code()}）",
                requestId = null,
            ),
        )
    } catch (e: IOException) {
        ApiResult.Err(NetworkFailure(e.message ?: e.javaClass.simpleName))
    } catch (e: SerializationException) {
        // The exception message is cut to its first 80 characters.
        ApiResult.Err(NetworkFailure("响应解析失败：${e.message?.take(80)}"))
    }
}

/**
 * 从错误响应体中解析 [ApiFailure]。
 *
 * 响应体为空、缺少 error 字段或解析失败时返回 null，而不是抛出异常。
 */
fun parseErrorBody(raw: String?, httpStatus: Int = 0): ApiFailure? {
    if (raw.isNullOrBlank()) return null
    return try {
        val body = contractJson.decodeFromString(ApiErrorBody.serializer(), raw)
        // Valid JSON without an error object also gives null.
        val err = body.error ?: return null
        ApiFailure(
            httpStatus = httpStatus,
            code = err.code,
            message = err.message,
            requestId = body.requestId,
        )
    } catch (e: Exception) {
        // Any decode failure yields null, so this function never throws.
        null
    }
}
