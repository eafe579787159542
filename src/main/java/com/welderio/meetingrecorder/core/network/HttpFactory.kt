/*
 * Builds OkHttp clients: a base client with fixed timeouts and an auth interceptor fed by the
 * token provider, and an upload client derived from it that keeps the same interceptor.
 */
package com.welderio.meetingrecorder.core.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object HttpFactory {
    fun baseClient(tokenProvider: () -> String?): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor(tokenProvider))
            .build()

    /** 上传用客户端：基于 base 派生，写超时放宽到 10 分钟 */
    fun uploadClient(base: OkHttpClient): OkHttpClient =
        base.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()
}
