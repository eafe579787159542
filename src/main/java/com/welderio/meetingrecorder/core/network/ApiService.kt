/*
 * Defines the app backend's HTTP contract as a Retrofit interface and turns calls on it into
 * ApiResult values. buildApiService creates the implementation on a caller-supplied OkHttpClient
 * and decodes bodies with contractJson. Callers pass a lambda that calls an ApiService method to
 * safeCall. safeCall unwraps the ApiEnvelope into Ok, or maps failures to ApiFailure or
 * NetworkFailure, and uses parseErrorBody to read non-2xx bodies. taskResult returns a raw
 * Response rather than an envelope, so it cannot go through safeCall.
 */
package com.welderio.meetingrecorder.core.network

import com.welderio.meetingrecorder.core.models.AppConfigData
import com.welderio.meetingrecorder.core.models.AuthData
import com.welderio.meetingrecorder.core.models.CancelTaskData
import com.welderio.meetingrecorder.core.models.CancelTaskRequest
import com.welderio.meetingrecorder.core.models.CaptchaData
import com.welderio.meetingrecorder.core.models.ConfirmData
import com.welderio.meetingrecorder.core.models.CreateOrderData
import com.welderio.meetingrecorder.core.models.CreateOrderRequest
import com.welderio.meetingrecorder.core.models.EstimateData
import com.welderio.meetingrecorder.core.models.EstimateRequest
import com.welderio.meetingrecorder.core.models.LedgerData
import com.welderio.meetingrecorder.core.models.MeData
import com.welderio.meetingrecorder.core.models.MembershipData
import com.welderio.meetingrecorder.core.models.OrderStatusData
import com.welderio.meetingrecorder.core.models.PasswordLoginRequest
import com.welderio.meetingrecorder.core.models.RegisterRequest
import com.welderio.meetingrecorder.core.models.ResubmitData
import com.welderio.meetingrecorder.core.models.SmsLoginRequest
import com.welderio.meetingrecorder.core.models.SmsSendData
import com.welderio.meetingrecorder.core.models.SmsSendRequest
import com.welderio.meetingrecorder.core.models.SubmitTaskData
import com.welderio.meetingrecorder.core.models.TaskDetailData
import com.welderio.meetingrecorder.core.models.TaskListData
import com.welderio.meetingrecorder.core.models.UpdateMeRequest

import java.io.IOException

import kotlinx.serialization.SerializationException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * ApiService Retrofit 接口。
 *
 * 所有函数均为 `suspend`，直接 suspend 调用。
 * 业务成功返回数据 DTO，HTTP 失败时抛出 HttpException（含 status/code/body），由 [safeCall] 统一映射。
 */
interface ApiService {

    // Auth

    @POST("api/app/auth/register")
    suspend fun register(@Body body: RegisterRequest): ApiEnvelope<AuthData>

    @POST("api/app/auth/login/password")
    suspend fun loginPassword(@Body body: PasswordLoginRequest): ApiEnvelope<AuthData>

    @POST("api/app/auth/login/sms")
    suspend fun loginSms(@Body body: SmsLoginRequest): ApiEnvelope<AuthData>

    @POST("api/app/auth/sms/send")
    suspend fun smsSend(@Body body: SmsSendRequest): ApiEnvelope<SmsSendData>

    /**
     * Takes no arguments; the response shape comes entirely from CaptchaData.
     */
    @GET("api/app/auth/captcha")
    suspend fun captcha(): ApiEnvelope<CaptchaData>

    // User

    @GET("api/app/me")
    suspend fun me(): ApiEnvelope<MeData>

    /**
     * Same path as me() but with PATCH, and it returns the updated MeData.
     */
    @PATCH("api/app/me")
    suspend fun updateMe(@Body body: UpdateMeRequest): ApiEnvelope<MeData>

    // Config

    @GET("api/app/config")
    suspend fun config(): ApiEnvelope<AppConfigData>

    // Points

    @GET("api/app/points/ledger")
    suspend fun ledger(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("type") type: String? = null,
    ): ApiEnvelope<LedgerData>

    @GET("api/app/membership")
    suspend fun membership(): ApiEnvelope<MembershipData>

    @POST("api/app/tasks/estimate")
    suspend fun estimate(@Body body: EstimateRequest): ApiEnvelope<EstimateData>

    // Tasks

    @Multipart
    @POST("api/app/tasks")
    suspend fun submitTask(
        @Part audio: MultipartBody.Part,
        @Part("durationMs") durationMs: RequestBody,
        @Part("clientRequestId") clientRequestId: RequestBody,
        @Part("title") title: RequestBody,
        @Part("confirmMode") confirmMode: RequestBody,
    ): ApiEnvelope<SubmitTaskData>

    /**
     * Retrofit leaves out a null query value, so calling tasks() with no arguments sends only
     * page=1&pageSize=20, with no status filter.
     */
    @GET("api/app/tasks")
    suspend fun tasks(
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiEnvelope<TaskListData>

    /**
     * Retrofit URL-encodes the taskNo value by default, so a value containing "/" cannot reach a
     * different route.
     */
    @GET("api/app/tasks/{taskNo}")
    suspend fun taskDetail(@Path("taskNo") taskNo: String): ApiEnvelope<TaskDetailData>

    /**
     * Task result 返回原始 Retrofit [Response]，响应体由调用方自行处理。
     */
    @GET("api/app/tasks/{taskNo}/result")
    suspend fun taskResult(@Path("taskNo") taskNo: String): Response<ResponseBody>

    @POST("api/app/tasks/{taskNo}/confirm")
    suspend fun confirm(@Path("taskNo") taskNo: String): ApiEnvelope<ConfirmData>

    /**
     * Needs both the path segment and a JSON CancelTaskRequest body, unlike confirm and
     * resubmitTask, which send no body.
     */
    @POST("api/app/tasks/{taskNo}/cancel")
    suspend fun cancelTask(
        @Path("taskNo") taskNo: String,
        @Body body: CancelTaskRequest,
    ): ApiEnvelope<CancelTaskData>

    @POST("api/app/tasks/{taskNo}/resubmit")
    suspend fun resubmitTask(@Path("taskNo") taskNo: String): ApiEnvelope<ResubmitData>

    // WeChat Pay

    @POST("api/app/pay/wechat/orders")
    suspend fun createWechatOrder(@Body body: CreateOrderRequest): ApiEnvelope<CreateOrderData>

    /**
     * The path has no "wechat" segment, unlike the order-creation route above it.
     */
    @GET("api/app/pay/orders/{orderNo}")
    suspend fun wechatOrderStatus(@Path("orderNo") orderNo: String): ApiEnvelope<OrderStatusData>
}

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
    // Every interface method shares this client and converter. Missing or extra JSON fields are
    // handled by contractJson's settings.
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
    return try {
        // Retrofit throws HttpException here for any non-2xx status. A 2xx response is decoded
        // into the envelope, or throws SerializationException if the JSON does not fit.
        val envelope = block()
        val data = envelope.data
        // Both conditions must hold. If success is true but data is null, or success is false with
        // data present, the call ends up as the EMPTY_DATA failure below.
        if (envelope.success && data != null) {
            ApiResult.Ok(data, envelope.requestId)
        } else {
            // The status is fixed at 200 because this branch only runs after a 2xx response was
            // decoded.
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
        // The error body is read once here, and the string is handed to parseErrorBody.
        val errorBodyStr = e.response()?.errorBody()?.string()
        val parsed = parseErrorBody(errorBodyStr, httpStatus = e.code())
        // Falls back when the body is not a usable error JSON. For example, a 503 with an HTML
        // page yields code "HTTP_503" and no requestId.
        ApiResult.Err(
            parsed ?: ApiFailure(
                httpStatus = e.code(),
                code = "HTTP_${e.code()}",
                message = "请求失败（HTTP ${e.code()}）",
                requestId = null,
            ),
        )
    } catch (e: IOException) {
        // When the exception has no message, its class name is used instead, for example
        // "SocketTimeoutException". Exceptions not caught here, including coroutine cancellation,
        // pass up to the caller.
        ApiResult.Err(NetworkFailure(e.message ?: e.javaClass.simpleName))
    } catch (e: SerializationException) {
        // Only the first 80 characters of the parser message are kept. A null message is rendered
        // as the text "null".
        ApiResult.Err(NetworkFailure("响应解析失败：${e.message?.take(80)}"))
    }
}

/**
 * 从错误响应体中解析 [ApiFailure]。
 *
 * 响应体为空、缺少 error 字段或解析失败时返回 null，而不是抛出异常。
 */
fun parseErrorBody(raw: String?, httpStatus: Int = 0): ApiFailure? {
    // An empty or whitespace-only body skips decoding entirely.
    if (raw.isNullOrBlank()) return null
    return try {
        val body = contractJson.decodeFromString(ApiErrorBody.serializer(), raw)
        // A body that decodes but has no error object is not treated as an API failure, so
        // safeCall uses its HTTP_xxx fallback instead.
        val err = body.error ?: return null
        ApiFailure(
            httpStatus = httpStatus,
            code = err.code,
            message = err.message,
            requestId = body.requestId,
        )
    } catch (e: Exception) {
        // Any decoding error, such as a plain-text or HTML body, also returns null, so this
        // function never throws into safeCall's catch branch.
        null
    }
}
