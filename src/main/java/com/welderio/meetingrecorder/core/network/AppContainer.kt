/*
 * Builds the app's shared services once: a token store, a JSON HTTP client and an upload client
 * derived from it, two ApiService instances on the same base URL, the recording engine, the
 * archive facade and a lazily created WeChat Pay API. Requests go through call, which wraps
 * safeCall and, when LogoutPolicy demands it for an ApiFailure, clears the token and signals
 * logoutEvents. refreshConfig uses call and replaces appConfig only on success. The companion
 * keeps a single instance, so init must run before getInstance.
 */
package com.welderio.meetingrecorder.core.network

import android.content.Context

import com.welderio.meetingrecorder.core.models.AppConfigData
import com.welderio.meetingrecorder.core.policy.LogoutPolicy
import com.welderio.meetingrecorder.core.recorder.MediaRecorderEngine
import com.welderio.meetingrecorder.core.wechat.AndroidWechatPayApi
import com.welderio.meetingrecorder.core.wechat.WechatPayApi

import java.io.File

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.OkHttpClient

class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val tokenStore = TokenStore(appContext)
    /**
     * The interceptor calls this on each request and blocks that thread until the store answers,
     * so a token cleared by call is dropped from the very next request.
     */
    private val tokenProvider: () -> String? = { runBlocking { tokenStore.current().token } }

    /** 普通 JSON 请求客户端：含 Bearer Token 注入。 */
    val okHttpClient = HttpFactory.baseClient(tokenProvider)

    /** 基于 okHttpClient 构建的上传客户端，专供音频上传用。 */
    val uploadClient: OkHttpClient = HttpFactory.uploadClient(okHttpClient)

    /** 后端基址：默认正式环境；系统属性 meetingrecorder.baseUrl 可指向其它服务（如本机的替身）。 */
    val baseUrl: String = System.getProperty("meetingrecorder.baseUrl") ?: "https://backend.example/"

    val api: ApiService = buildApiService(baseUrl, okHttpClient)
    /**
     * Same base URL as api; only the underlying client differs.
     */
    val uploadApi: ApiService = buildApiService(baseUrl, uploadClient)

    /**
     * With no collectors the event is simply dropped; with a slow collector one event is buffered,
     * and a second tryEmit while it is pending returns false and is lost.
     */
    private val _logoutEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val logoutEvents: SharedFlow<Unit> = _logoutEvents

    // 积分变化通知
    private val _pointsChangedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pointsChangedEvents: SharedFlow<Unit> = _pointsChangedEvents
    /**
     * tryEmit never suspends, so this can be called from non-coroutine code.
     */
    fun notifyPointsChanged() { _pointsChangedEvents.tryEmit(Unit) }

    /**
     * Volatile so that a config written by refreshConfig on one thread is seen by readers on
     * others.
     */
    @Volatile
    var appConfig: AppConfigData = AppConfigData()
        private set

    // --- 录音能力：引擎、归档、微信支付 ---
    val recordingEngine: MediaRecorderEngine =
        MediaRecorderEngine(File(appContext.cacheDir, "recordings"))
    val archiveStore: ArchiveStoreFacade = ArchiveStoreFacade(appContext)
    val wechatPayApi: WechatPayApi by lazy { AndroidWechatPayApi(appContext) }

    /** 执行请求；失败且登出策略要求时，清除 token 并发出登出事件。 */
    suspend fun <T> call(block: suspend () -> ApiEnvelope<T>): ApiResult<T> {
        val result = safeCall(block)
        val error = result as? ApiResult.Err ?: return result
        val failure = error.failure as? ApiFailure ?: return result
        // hasToken is read before clearing, so the policy sees whether the request was made while
        // logged in.
        if (LogoutPolicy.shouldForceLogout(
                failure.httpStatus,
                failure.code,
                tokenStore.current().hasToken,
            )
        ) {
            // Cleared before emitting, so logout listeners already find no token.
            tokenStore.clear()
            _logoutEvents.tryEmit(Unit)
        }
        return result
    }

    suspend fun refreshConfig() {
        // On Err the previous config, initially the default AppConfigData, stays in place.
        when (val result = call { api.config() }) {
            is ApiResult.Ok -> appConfig = result.data
            is ApiResult.Err -> Unit
        }
    }

    companion object {
        private lateinit var instance: AppContainer
        fun init(context: Context): AppContainer {
            // Only the first call's context is used; later calls return the existing instance.
            if (!::instance.isInitialized) instance = AppContainer(context)
            return instance
        }
        /**
         * Throws UninitializedPropertyAccessException if init has not run yet.
         */
        fun getInstance(): AppContainer = instance
    }
}
