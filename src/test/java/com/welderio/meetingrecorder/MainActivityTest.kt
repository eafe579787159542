/*
 * Launches MainActivity under Robolectric against TestBackend's local server and checks which
 * screen the app opens, depending on the stored token and the answer to /api/app/me. Each test
 * seeds the token store of the application's container, sets TestBackend.route, launches the
 * activity and then polls the Compose tree for a text of the expected screen. tearDown clears the
 * token and resets the backend, so the next test's application builds a fresh container.
 */
package com.welderio.meetingrecorder

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Taken from the application Robolectric builds for this test; tearDown clears the token
     * through this same instance before reset drops it.
     */
    private val container = ApplicationProvider.getApplicationContext<MeetingRecorderApp>().container

    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    /**
     * Polls for up to 5 000 ms. fetchSemanticsNodes on onAllNodes returns an empty list instead of
     * failing when nothing matches, so it works as a poll condition.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * No token is saved, so the app opens login: "图形验证码" marks that screen and "去注册" its link to
     * registration.
     */
    @Test fun freshInstallOpensLogin() {
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("图形验证码")
        rule.onNodeWithText("去注册").assertExists()
    }

    @Test fun storedTokenOpensMainTabsAndTabsSwitch() {
        runBlocking { container.tokenStore.save("t-main", 3600) }
        // Only /api/app/me is answered; the dispatcher gives every other path a 404.
        TestBackend.route = {
            if (it.path == "/api/app/me") TestBackend.ok("""{"user":{"id":1,"phone":"13800000000","nickname":"小王"},"points":{"balance":5}}""") else null
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("开始录音")
        // Each tab is clicked by its label text and then awaited by a text only that tab shows;
        // the last click returns to the first tab.
        rule.onNodeWithText("categories").performClick()
        waitForText("任务")
        rule.onNodeWithText("settings").performClick()
        waitForText("登出")
        rule.onNodeWithText("meetings").performClick()
        waitForText("开始录音")
    }

    @Test fun logoutEventReturnsToLogin() {
        runBlocking { container.tokenStore.save("t-old", 3600) }
        // A 401 with TOKEN_EXPIRED on /me while a token is stored clears the token and emits a
        // logout event (see AppContainerCallTest).
        TestBackend.route = { if (it.path == "/api/app/me") TestBackend.error(401, "TOKEN_EXPIRED") else null }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // performClick fails if the settings tab is absent, so the main tabs are shown first and
        // the logout must then bring login back.
        rule.onNodeWithText("settings").performClick()
        waitForText("图形验证码")
        // The back stack holds only login: Back leaves the app.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            // Login replaced the main tabs instead of being stacked on them, so one Back finishes
            // the activity.
            assertTrue(it.isFinishing)
        }
    }

    companion object {
        /**
         * Touching server initialises TestBackend, whose init sets the meetingrecorder.baseUrl
         * property and installs the dispatcher.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }
}
