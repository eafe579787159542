/*
 * Checks how AppContainer.call treats auth failures. For a 401 with TOKEN_EXPIRED or TOKEN_INVALID
 * while a token is stored, it clears the token and emits on logoutEvents. Any other code or
 * status, or a missing token, leaves the session alone. callMe drives one /api/app/me call and
 * reports whether a logout event arrived within one second.
 */
package com.welderio.meetingrecorder.core.network

import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.TestBackend
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppContainerCallTest {
    private val container = ApplicationProvider.getApplicationContext<MeetingRecorderApp>().container

    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    /** Answers api/app/me with [status]/[code] and says whether a logout event came. */
    private fun callMe(status: Int, code: String, token: String?): Boolean = runBlocking {
        if (token != null) container.tokenStore.save(token, 3600) else container.tokenStore.clear()
        TestBackend.route = { if (it.path == "/api/app/me") TestBackend.error(status, code) else null }
        // Started with async so it is already collecting while the call runs. withTimeoutOrNull
        // yields null after 1 000 ms if no event comes.
        val event = async { withTimeoutOrNull(1_000) { container.logoutEvents.first() } }
        val result = container.call { container.api.me() }
        // Whatever happens to the session, the error code from the body must reach the caller
        // unchanged.
        assertEquals(code, ((result as ApiResult.Err).failure as ApiFailure).code)
        event.await() != null
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }

    @Test fun expiredOrInvalidTokenClearsItAndLogsOut() {
        for (code in listOf("TOKEN_EXPIRED", "TOKEN_INVALID")) {
            assertTrue(callMe(401, code, token = "t1"))
            // The token is gone after each logout; the next loop pass saves a fresh one through
            // callMe.
            assertNull(runBlocking { container.tokenStore.current().token })
        }
    }

    @Test fun otherFailuresKeepTheSession() {
        assertFalse(callMe(401, "UNAUTHORIZED", token = "t2"))
        // The same code with status 403 does not log out: only 401 counts.
        assertFalse(callMe(403, "TOKEN_INVALID", token = "t2"))
        assertNotNull(runBlocking { container.tokenStore.current().token })
        // Without a stored token, even TOKEN_EXPIRED emits no logout event.
        assertFalse(callMe(401, "TOKEN_EXPIRED", token = null))
    }
}
