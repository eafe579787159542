/*
 * Exercises the profile tab through MainActivity against TestBackend. openProfile saves a token,
 * routes GET and PATCH of /api/app/me and the membership request, launches the activity and
 * switches to the profile tab. Every /me answer reads the volatile nickname and balance fields, so
 * a test changes what the server reports by assigning them. A PATCH records its body in patches
 * and takes on the nickname it carries, so the following /me answer echoes it. The tests check
 * which PATCH bodies reached the server, which shows the trimming and the local checks done before
 * saving.
 */
package com.welderio.meetingrecorder.feature.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.MainActivity
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.TestBackend
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val container = ApplicationProvider.getApplicationContext<MeetingRecorderApp>().container
    /**
     * Each PATCH body in arrival order; an empty list means the app's own checks stopped the save.
     */
    private val patches = mutableListOf<String>()
    /**
     * Volatile because the route reads these fields on the server's thread while the test thread
     * writes them.
     */
    @Volatile private var nickname = "小王"
    @Volatile private var balance = 5

    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Built on each request, so a test sees the current nickname and balance.
     */
    private fun me() = TestBackend.ok(
        """{"user":{"id":1,"phone":"13800000000","nickname":"$nickname"},"points":{"balance":$balance}}""",
    )

    /** Logged in, the backend answering me (PATCH sets the nickname) and the given membership. */
    private fun openProfile(membership: String = """{"wechatPayEnabled":true}""") {
        runBlocking { container.tokenStore.save("t-profile", 3600) }
        TestBackend.route = {
            when ("${it.method} ${it.path}") {
                "GET /api/app/me" -> me()
                "PATCH /api/app/me" -> {
                    val body = it.body.readUtf8()
                    patches += body
                    // Takes the nickname from the PATCH body; the !! makes a body without a
                    // nickname field fail the request.
                    nickname = Regex("\"nickname\":\"([^\"]*)\"").find(body)!!.groupValues[1]
                    me()
                }
                "GET /api/app/membership" -> TestBackend.ok(membership)
                else -> null
            }
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("开始录音")
        rule.onNodeWithText("settings").performClick()
        waitForText("13800000000")
    }

    /**
     * The editable text node labelled 昵称 in the nickname sheet.
     */
    private fun nicknameField() = rule.onNode(hasSetTextAction() and hasText("昵称"))

    @Test fun profileShowsAccountEditsNicknameReloadsOnPointsAndLogsOut() {
        // The expiry is 3.5 days ahead (3 × 86,400 + 43,200 s), and the card's text is expected to
        // say 3 days.
        val expires = Instant.now().plusSeconds(3 * 86_400 + 43_200)
        openProfile("""{"vip":{"level":"premium","status":"active","expiresAt":"$expires"},"wechatPayEnabled":true}""")
        rule.onNodeWithText("小王").assertExists()
        rule.onNodeWithText("5 积分").assertExists()
        // The membership card shows the member's state from the loaded membership.
        waitForText("高级版 · ")
        rule.onNodeWithText("会员将于 3 天后到期，请及时手动续购（到期后权益失效）").assertExists()

        rule.onNodeWithText("修改昵称").performClick()
        // The padded input is sent trimmed, as the PATCH body asserted below shows.
        nicknameField().performTextReplacement("  老王 ")
        rule.onNodeWithText("保存").performClick()
        waitForText("昵称已更新")
        rule.onNodeWithText("老王").assertExists()
        assertEquals(listOf("""{"nickname":"老王"}"""), patches)

        // Points changed elsewhere (e.g. a purchase) reload the page.
        balance = 9
        // The balance changed on the server is only shown after this notification makes the page
        // load /me again.
        container.notifyPointsChanged()
        waitForText("9 积分")

        // Logging out takes a confirmation, then returns to the login screen, and the stored token
        // is gone.
        rule.onNodeWithText("登出").performScrollTo().performClick()
        rule.onNodeWithText("确认").performClick()
        waitForText("图形验证码")
        assertFalse(runBlocking { container.tokenStore.current().hasToken })
    }

    /**
     * A stored nickname of 51 characters is one over the limit.
     */
    @Test fun nicknameChecksStopBlankAndOverlongNamesBeforeTheServerAndASaveClearsTheirText() {
        // Typing is capped at 50, but a stored longer name reaches the sheet through startEdit.
        nickname = "长".repeat(51)
        openProfile()
        rule.onNodeWithText("修改昵称").performClick()
        // Saving the untouched overlong name is refused locally, before any PATCH.
        rule.onNodeWithText("保存").performClick()
        waitForText("昵称最长 50 字")
        nicknameField().performTextReplacement("   ")
        rule.onNodeWithText("保存").performClick()
        waitForText("昵称不能为空")
        assertEquals(emptyList<String>(), patches)

        nicknameField().performTextReplacement("老李")
        rule.onNodeWithText("保存").performClick()
        waitForText("昵称已更新")
        // A successful save also removes the earlier validation message.
        rule.onNodeWithText("昵称不能为空").assertDoesNotExist()
        assertEquals(listOf("""{"nickname":"老李"}"""), patches)
    }

    /**
     * Touches TestBackend.server before the tests, so the server exists before the first launch.
     */
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }
}
