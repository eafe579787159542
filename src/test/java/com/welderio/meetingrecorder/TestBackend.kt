package com.welderio.meetingrecorder

import androidx.compose.ui.test.junit4.ComposeTestRule
import com.welderio.meetingrecorder.core.network.AppContainer
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The backend for Robolectric tests: one local HTTP server whose address the app reads from its
 * meetingrecorder.baseUrl setting. Each test answers requests through [route]; unrouted paths get 404.
 */
object TestBackend {
    val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @Volatile var route: (RecordedRequest) -> MockResponse? = { null }

    init {
        System.setProperty("meetingrecorder.baseUrl", server.url("/").toString())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request) ?: MockResponse().setResponseCode(404)
        }
    }

    fun ok(dataJson: String) = MockResponse().setBody("""{"success":true,"data":$dataJson,"requestId":"r1"}""")

    fun error(status: Int, code: String) = MockResponse().setResponseCode(status)
        .setBody("""{"success":false,"error":{"code":"$code","message":"$code"},"requestId":"r2"}""")

    /**
     * No request of the app's is in flight: OkHttp counts a call as running until its callback has
     * returned, so each answer has been handed on to the main looper (the next idle delivers it).
     */
    fun answered(container: AppContainer) = container.okHttpClient.dispatcher.runningCallsCount() == 0

    /** Waits until every request of the app's is [answered] and the screens have taken the answers in. */
    fun awaitAnswers(rule: ComposeTestRule, container: AppContainer) {
        rule.waitUntil(5_000) { rule.waitForIdle(); answered(container) }
        rule.waitForIdle()
    }

    /**
     * After a test: drops its routes and lets the next test's application build a fresh container
     * (AppContainer keeps the first one it made).
     */
    fun reset() {
        route = { null }
        AppContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
