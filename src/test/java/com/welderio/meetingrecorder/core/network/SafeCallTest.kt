/*
 * Tests how safeCall maps HTTP answers to ApiResult, using its own MockWebServer and an API from
 * buildApiService, without the app container. Each test enqueues one response and calls
 * api.config() through safeCall. It then checks either the Ok data and requestId, or the fields of
 * the ApiFailure or NetworkFailure.
 */
package com.welderio.meetingrecorder.core.network

import com.welderio.meetingrecorder.core.models.AppConfigData
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SafeCallTest {
    /**
     * Port 0 lets the system pick a free port; each test instance starts its own server, which
     * stop shuts down.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val api = buildApiService(server.url("/").toString(), OkHttpClient())

    @After fun stop() = server.shutdown()

    private fun answer(response: MockResponse): ApiResult<AppConfigData> {
        server.enqueue(response)
        return runBlocking { safeCall { api.config() } }
    }

    private fun failure(result: ApiResult<*>): Any = (result as ApiResult.Err).failure

    @Test fun okEnvelopeGivesDataAndRequestId() {
        // The unknown field "extra" must not break decoding.
        val result = answer(MockResponse().setBody("""{"success":true,"data":{"registerGiftPoints":77,"extra":1},"requestId":"abc"}"""))
        assertEquals(77, (result as ApiResult.Ok).data.registerGiftPoints)
        assertEquals("abc", result.requestId)
        // takeRequest confirms that config() requests /api/app/config.
        assertEquals("/api/app/config", server.takeRequest().path)
    }

    @Test fun unsuccessfulOrEmptyEnvelopeIsEmptyData() {
        // Both success false with data, and success true with null data, arrive at HTTP 200 and
        // map to EMPTY_DATA while keeping the requestId.
        for (body in listOf("""{"success":false,"data":{},"requestId":"x"}""", """{"success":true,"data":null,"requestId":"x"}""")) {
            val f = failure(answer(MockResponse().setBody(body))) as ApiFailure
            assertEquals(200, f.httpStatus)
            assertEquals("EMPTY_DATA", f.code)
            assertEquals("x", f.requestId)
        }
    }

    @Test fun httpErrorWithBodyCarriesItsCode() {
        val f = failure(answer(MockResponse().setResponseCode(409)
            .setBody("""{"success":false,"error":{"code":"TASK_STATE_CONFLICT","message":"m"},"requestId":"q"}"""))) as ApiFailure
        // Status, code, message and requestId all come from the error body.
        assertEquals(ApiFailure(409, "TASK_STATE_CONFLICT", "m", "q"), f)
    }

    @Test fun httpErrorWithoutParseableBodyFallsBackToStatus() {
        // The body is not JSON, so the code falls back to "HTTP_" plus the status.
        val f = failure(answer(MockResponse().setResponseCode(503).setBody("<html>down</html>"))) as ApiFailure
        assertEquals("HTTP_503", f.code)
        assertEquals(503, f.httpStatus)
    }

    @Test fun brokenConnectionIsNetworkFailure() {
        // A connection dropped before any response gives a NetworkFailure rather than an
        // ApiFailure.
        val f = failure(answer(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)))
        assertTrue(f is NetworkFailure)
        assertTrue((f as NetworkFailure).displayText.startsWith("网络连接失败"))
    }
}
