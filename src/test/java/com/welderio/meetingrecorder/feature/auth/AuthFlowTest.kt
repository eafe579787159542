/*
 * The @Before route records each request in calls and answers the captcha, SMS-send and three
 * login/registration paths. Tests can swap captchaAnswer and loginAnswer to inject failures. Tests
 * find fields by label, type with performTextReplacement and click nodes that carry both a text
 * and a click action. They then wait for a text of the next screen and check the token store and
 * the recorded bodies. count() on the captcha path shows whether the captcha was reloaded.
 */
package com.welderio.meetingrecorder.feature.auth

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.MainActivity
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.TestBackend
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Login, SMS login and registration through MainActivity's real screens and view models. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val container = ApplicationProvider.getApplicationContext<MeetingRecorderApp>().container

    /** Each request as "path|Authorization|body". */
    private val calls = Collections.synchronizedList(mutableListOf<String>())
    /**
     * n is the number of captcha requests so far, this one included, so the nth captcha gets id
     * capN: after one refresh, login must send cap2.
     */
    private var captchaAnswer: (Int) -> MockResponse = { n -> TestBackend.ok("""{"captchaId":"cap$n","image":"$PNG"}""") }
    private var loginAnswer: () -> MockResponse = { TestBackend.ok("""{"token":"tok-1","expiresInSeconds":3600,"user":$USER}""") }

    @Before fun routes() {
        TestBackend.route = { r ->
            calls += "${r.path}|${r.getHeader("Authorization")}|${r.body.readUtf8()}"
            when (r.path) {
                "/api/app/auth/captcha" -> captchaAnswer(count("/api/app/auth/captcha"))
                "/api/app/auth/sms/send" -> TestBackend.ok("""{"canResendAfterSeconds":60,"mockCode":"123456"}""")
                "/api/app/auth/login/password", "/api/app/auth/login/sms", "/api/app/auth/register" -> loginAnswer()
                else -> null
            }
        }
    }

    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    private fun count(path: String) = calls.count { it.startsWith("$path|") }
    /**
     * Cuts the path and the Authorization field at the first two separators, so a body that itself
     * contains "|" stays whole.
     */
    private fun body(path: String) = calls.last { it.startsWith("$path|") }.substringAfter("|").substringAfter("|")
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(5_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun type(label: String, value: String) = field(label).performTextReplacement(value)
    /**
     * Scrolls first so buttons below the visible part of a scrolling form can be clicked.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun token() = runBlocking { container.tokenStore.current().token }
    /**
     * Compares the captcha field's exact editable text, with "" meaning it was emptied.
     */
    private fun captchaInputIs(value: String) = field("图形验证码").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(value)))

    /**
     * Waiting for the captcha image means the first captcha answer is already on screen.
     */
    private fun openLogin(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { waitFor(CAPTCHA_IMAGE) }

    @Test fun passwordLoginOpensMainTabsAndBackLeavesTheApp() {
        val scenario = openLogin()
        // Clicking the image asks for a new captcha. The test waits for the second request and for
        // the image again, so the login body must carry cap2.
        rule.onNode(CAPTCHA_IMAGE).performClick()
        rule.waitUntil(5_000) { count("/api/app/auth/captcha") == 2 }
        waitFor(CAPTCHA_IMAGE)
        type("手机号", "13800000001")
        type("密码", "abc12345")
        type("图形验证码", "AB12")
        click("登录")
        waitForText("开始录音")
        assertEquals("tok-1", token())
        assertTrue(body("/api/app/auth/login/password").contains(""""captcha":{"id":"cap2","code":"AB12"}"""))
        // The config request after login carries the new token as a Bearer header and an empty
        // body.
        assertTrue(calls.contains("/api/app/config|Bearer tok-1|"))
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test fun smsLoginSendsCodeCountsDownAndOpensMainTabs() {
        openLogin()
        click("验证码登录")
        type("手机号", "13800000002")
        click("获取验证码")
        // The message shows the mockCode from the send response.
        waitForText("验证码已发送（本地环境验证码：123456）")
        assertTrue(body("/api/app/auth/sms/send").contains(""""scene":"login""""))
        // Right after sending, the button shows a countdown and is disabled.
        rule.onNode(hasText("重新发送(", substring = true)).assertIsNotEnabled()
        type("短信验证码", "123456")
        type("图形验证码", "AB12")
        click("登录")
        waitForText("开始录音")
        assertEquals("tok-1", token())
        // Carries the first captcha's id, because this test never refreshes the captcha.
        assertTrue(body("/api/app/auth/login/sms").contains(""""code":"123456","captcha":{"id":"cap1","code":"AB12"}"""))
    }

    @Test fun registrationSendsRegisterCodeAndOpensMainTabs() {
        openLogin()
        click("去注册")
        type("手机号", "13800000003")
        click("获取验证码")
        waitForText("本地环境验证码：123456")
        assertTrue(body("/api/app/auth/sms/send").contains(""""scene":"register""""))
        type("验证码", "123456")
        type("密码", "abc12345")
        type("昵称", "小王")
        click("注册并登录")
        waitForText("开始录音")
        assertEquals("tok-1", token())
        // The registration body is compared whole, field order included, and holds no captcha.
        assertEquals("""{"phone":"13800000003","code":"123456","password":"abc12345","nickname":"小王"}""", body("/api/app/auth/register"))
    }

    @Test fun captchaMismatchClearsAndReloadsTheCaptchaWhileInvalidParamKeepsIt() {
        loginAnswer = { TestBackend.error(400, "CAPTCHA_MISMATCH") }
        openLogin()
        type("手机号", "13800000001")
        type("密码", "abc12345")
        type("图形验证码", "AB12")
        click("登录")
        waitForText("验证码错误")
        // CAPTCHA_MISMATCH empties the captcha input and makes the screen request a second
        // captcha.
        captchaInputIs("")
        rule.waitUntil(5_000) { count("/api/app/auth/captcha") == 2 }

        // The route calls loginAnswer on each request, so replacing it mid-test changes the next
        // answer.
        loginAnswer = { TestBackend.error(400, "INVALID_PARAM") }
        waitFor(CAPTCHA_IMAGE)
        type("图形验证码", "CD34")
        click("登录")
        waitForText("参数不正确")
        captchaInputIs("CD34")
        // INVALID_PARAM keeps the typed captcha and triggers no reload, so the count stays at 2.
        assertEquals(2, count("/api/app/auth/captcha"))
    }

    @Test fun smsSendButtonStaysDisabledUntilTheCountdownEnds() {
        openLogin()
        click("验证码登录")
        type("手机号", "13800000002")
        click("获取验证码")
        waitForText("重新发送(")
        // 30 s is within the 60 s canResendAfterSeconds, so the button stays disabled. Another 31
        // s (61 s in all) passes the limit, and the label returns, enabled. Only one send
        // happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.onNode(hasText("重新发送(", substring = true)).assertIsNotEnabled()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        rule.onNode(hasText("获取验证码")).assertIsEnabled()
        assertEquals(1, count("/api/app/auth/sms/send"))
    }

    @Test fun registerFormChecksShowTheirTextsAndBackReturnsToLogin() {
        openLogin()
        click("去注册")
        type("手机号", "1380000")
        click("注册并登录")
        waitForText("请输入正确的 11 位手机号")
        type("手机号", "13800000003")
        type("验证码", "12345")
        click("注册并登录")
        waitForText("请输入 6 位短信验证码")
        type("验证码", "123456")
        // "abcdefgh" has no digit and "abc1234" has only 7 characters; both show the same text.
        for (password in listOf("abcdefgh", "abc1234")) {
            type("密码", password)
            click("注册并登录")
            waitForText("密码需 8-32 位且包含字母和数字")
        }
        // None of the failed form checks may reach the server.
        assertEquals(0, count("/api/app/auth/register"))
        click("返回登录")
        waitFor(CAPTCHA_IMAGE)
    }

    @Test fun blankCaptchaIdBlocksSubmitWithItsText() {
        // The captcha request fails, so the screen has no captcha id and offers "点此重试".
        captchaAnswer = { TestBackend.error(500, "INTERNAL_ERROR") }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("点此重试")
        type("手机号", "13800000001")
        type("密码", "abc12345")
        type("图形验证码", "AB12")
        click("登录")
        waitForText("图形验证码尚未加载，请点击刷新")
        // The blank captcha id stops login before any request is sent.
        assertEquals(0, count("/api/app/auth/login/password"))
    }

    companion object {
        /** A 1×1 PNG, base64 without a data-URI prefix, as the backend sends captcha images. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        const val USER = """{"id":1,"phone":"13800000001","nickname":"小王"}"""
        /**
         * Content description of the captcha image; the tests use it as the sign that the login
         * screen has loaded.
         */
        val CAPTCHA_IMAGE = hasContentDescription("图形验证码，点击刷新")

        /**
         * Initialises TestBackend so its base URL property and dispatcher are in place.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }
}
