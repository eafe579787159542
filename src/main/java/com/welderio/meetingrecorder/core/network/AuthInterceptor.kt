/*
 * Adds a Bearer Authorization header to each outgoing request when the provider yields a non-blank
 * token; otherwise the request goes through unchanged.
 */
package com.welderio.meetingrecorder.core.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenProvider: () -> String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Null becomes empty, so null and blank tokens both skip the header.
        val token = tokenProvider().orEmpty()
        return chain.proceed(
            if (token.isBlank()) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            },
        )
    }
}
