package com.welderio.meetingrecorder.feature.membership

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tencent.mm.opensdk.modelpay.PayResp
import com.welderio.meetingrecorder.MainActivity
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.TestBackend
import com.welderio.meetingrecorder.core.models.MembershipData
import com.welderio.meetingrecorder.core.models.WechatPayParams
import com.welderio.meetingrecorder.core.wechat.WechatPayApi
import com.welderio.meetingrecorder.wxapi.WXPayEntryActivity
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MeetingRecorderApp>()
    private val container = app.container
    /** "METHOD path" of each order request. */
    private val orderRequests = CopyOnWriteArrayList<String>()
    private val membershipLoads = AtomicInteger()
    @Volatile private var payParams = validPayParams()
    /** Only this test code ever marks the order paid. */
    @Volatile private var paid = false

    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun validPayParams() = """{"appId":"wx0123","partnerId":"1900000109","prepayId":"wx2017","packageValue":"Sign=WXPay",""" +
        """"nonceStr":"5K8264ILTKCH16CQ","timeStamp":"${Instant.now().epochSecond}","sign":"C380BEC2BFD727A4B6845133519F3AD6"}"""

    private val products = """"products":[{"level":"advanced","priceCny":3000,"points":3000},""" +
        """{"level":"premium","priceCny":6800,"points":8000},{"level":"flagship","priceCny":12800,"points":18000}]"""

    /** Logged in, on the membership page opened from the profile's membership card. */
    private fun openMembership(vip: String = "null") {
        runBlocking { container.tokenStore.save("t-member", 3600) }
        TestBackend.route = {
            when ("${it.method} ${it.path}") {
                "GET /api/app/me" -> TestBackend.ok("""{"user":{"id":1,"phone":"13800000000","nickname":"小王"},"points":{"balance":5}}""")
                "GET /api/app/membership" -> {
                    membershipLoads.incrementAndGet()
                    TestBackend.ok("""{"vip":$vip,$products,"wechatPayEnabled":true}""")
                }
                "POST /api/app/pay/wechat/orders" -> {
                    orderRequests += "POST ${it.body.readUtf8()}"
                    TestBackend.ok("""{"orderNo":"WX1","level":"advanced","status":"pending","payParams":$payParams}""")
                }
                "GET /api/app/pay/orders/WX1" -> {
                    orderRequests += "GET WX1"
                    TestBackend.ok(
                        if (!paid) """{"orderNo":"WX1","status":"pending"}"""
                        else """{"orderNo":"WX1","status":"paid","pointsGranted":3000,"membershipExpiresAt":"2030-01-01T00:00:00Z"}""",
                    )
                }
                else -> null
            }
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("开始录音")
        rule.onNodeWithText("settings").performClick()
        val membershipLine = if (vip == "null") "未开通会员" else "进阶版 · "
        waitForText(membershipLine)
        val loaded = membershipLoads.get()
        rule.onAllNodes(hasText(membershipLine, substring = true)).onFirst().performClick()
        // The page loads twice (its view model's init and the screen's LaunchedEffect). A click
        // between the two answers is ignored while the second load runs, or its message is
        // cleared when that load ends: click only once both answers have reached the page.
        rule.waitUntil(5_000) {
            rule.waitForIdle()
            membershipLoads.get() == loaded + 2 && TestBackend.answered(container)
        }
        waitForText("微信支付购买")
    }

    /** A package named like WeChat: found by the app, but not signed as WeChat, so the SDK rejects it. */
    private fun installWechat() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })

    private fun buyFirstTier() = rule.onAllNodes(hasText("微信支付购买")).onFirst().performClick()

    @Test fun membershipShowsStatusAndTiersAndHandsTheOrderToTheWechatSdk() {
        installWechat()
        val expires = Instant.now().plus(Duration.ofHours(3 * 24 + 12))
        openMembership("""{"level":"advanced","status":"active","expiresAt":"$expires","source":"wechat"}""")
        waitForText("会员中心")
        rule.onNodeWithText("进阶版 · ", substring = true).assertExists()
        rule.onNodeWithText("会员将于 3 天后到期，请及时手动续购（到期后权益失效）").assertExists()
        rule.onNodeWithText("本次购买将自当前止点（", substring = true).assertExists()
        rule.onNodeWithText("¥68 / 30 天 · 赠 8000 积分").assertExists()
        rule.onNodeWithText("旗舰版").assertExists()

        buyFirstTier()
        // The order is created; the real SDK finds no genuine WeChat and the order stays unpaid.
        waitForText("当前微信版本过低，暂不支持支付，请升级微信")
        assertEquals(listOf("""POST {"level":"advanced"}"""), orderRequests)

        rule.onNodeWithText("‹ 返回").performClick()
        waitForText("修改昵称")
    }

    @Test fun buyIsRefusedWithoutWechatAndInvalidPayParamsStopBeforeTheSdk() {
        openMembership()
        buyFirstTier()
        waitForText("未检测到微信，请安装微信后重试")
        assertEquals(emptyList<String>(), orderRequests)

        installWechat()
        payParams = validPayParams().replace("C380BEC2BFD727A4B6845133519F3AD6", "")
        buyFirstTier()
        // Stopped before the SDK, which would have answered "当前微信版本过低…".
        waitForText("支付参数异常，请稍后重试")
        assertEquals(1, orderRequests.size)
    }

    @Test fun aPayResultOnTheBusStartsPollingOnceAndAPaidOrderEndsInSuccess() {
        // The launch itself needs a genuine WeChat: stand in for it so the order reaches LAUNCHED.
        val launched = CopyOnWriteArrayList<WechatPayParams>()
        AppContainerFields.replaceWechatPayApi(container, object : WechatPayApi {
            override fun isInstalled() = true
            override fun isWxAppSupported(appId: String) = true
            override fun launchPay(params: WechatPayParams) = launched.add(params)
        })
        openMembership()
        buyFirstTier()
        // The order's answer reaches the view model through the main looper, which only idling runs.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); launched.isNotEmpty() }
        waitForText("支付处理中…")
        assertEquals("wx0123", launched.single().appId)

        // WeChat answers through the page the SDK calls; an intent that is not WeChat's closes it.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        assertTrue(entry.isFinishing)
        assertTrue(app.packageManager.getActivityInfo(ComponentName(app, WXPayEntryActivity::class.java), 0).exported)
        entry.onResp(PayResp().apply { errCode = 0 })
        shadowOf(Looper.getMainLooper()).idle()
        entry.onResp(PayResp().apply { errCode = -2 })
        waitForText("支付完成，正在确认到账…")
        rule.waitUntil(5_000) { orderRequests.size == 2 }
        paid = true
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            rule.onAllNodes(hasText("购买成功：已到账 3000 积分，会员至 2030-01-01")).fetchSemanticsNodes().isNotEmpty()
        }
        // One poller: the first query, then one more after its 2 s back-off.
        assertEquals(listOf("GET WX1", "GET WX1"), orderRequests.drop(1))
    }

    @Test fun canBuyOnlyInSettledPhasesWithNothingBusyAndWechatPayEnabled() {
        val open = MembershipData(wechatPayEnabled = true)
        val settled = setOf(MembershipPhase.READY, MembershipPhase.FAILED, MembershipPhase.SUCCESS)
        MembershipPhase.values().forEach { phase ->
            assertEquals(phase.name, phase in settled, MembershipUiState(phase, open).canBuy("advanced"))
        }
        assertEquals(false, MembershipUiState(MembershipPhase.READY, open, busyLevel = "premium").canBuy("advanced"))
        assertEquals(false, MembershipUiState(MembershipPhase.READY, MembershipData()).canBuy("advanced"))
        assertEquals(false, MembershipUiState(MembershipPhase.READY, null).canBuy("advanced"))
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }
}

/** The container's WeChat API is a lazy val; a test swaps its delegate before first use. */
private object AppContainerFields {
    fun replaceWechatPayApi(container: Any, api: WechatPayApi) {
        container.javaClass.getDeclaredField("wechatPayApi\$delegate").apply { isAccessible = true }.set(container, lazyOf(api))
    }
}
