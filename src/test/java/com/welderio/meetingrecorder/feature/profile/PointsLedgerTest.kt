/*
 * Drives the points-ledger screen under Robolectric. Each test saves a token, routes the shared
 * TestBackend so that every ledger request's page and type are recorded, launches MainActivity and
 * goes from the profile tab to the ledger card. The tests then compare the recorded request list
 * with the exact sequence expected, which shows that retries, filter changes and page loads reach
 * the server only when they should. ledgerPage builds numbered entries for any page and pageSize
 * the app asks for, so paging and the stop at total can be tested. tearDown clears the token and
 * the route between tests.
 */
package com.welderio.meetingrecorder.feature.profile

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.MainActivity
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.TestBackend
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PointsLedgerTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The container is shared by the whole application, so its token store outlives a single test
     * unless tearDown clears it.
     */
    private val container = ApplicationProvider.getApplicationContext<MeetingRecorderApp>().container
    /** "page type" of each ledger request. */
    private val requests = CopyOnWriteArrayList<String>()

    /**
     * Clearing the token and resetting TestBackend keeps one test's login and route from reaching
     * the next test.
     */
    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    /**
     * Polls for up to 5 s until some node's text contains the given text, and fails the test if
     * none appears.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** `total` entries (remark "#n#"), served in the pages the app asks for. */
    private fun ledgerPage(request: RecordedRequest, total: Int): MockResponse {
        // The request must carry page and pageSize query parameters; the !! calls make a request
        // without them fail here.
        val url = request.requestUrl!!
        val page = url.queryParameter("page")!!.toInt()
        val size = url.queryParameter("pageSize")!!.toInt()
        // Rows are numbered across pages: for page 2 of size 20 with total 45 this gives 21..40,
        // for page 3 it gives 41..minOf(60, 45) = 45, and a page past total gives an empty range
        // and so no items.
        val items = ((page - 1) * size + 1..minOf(page * size, total)).joinToString(",") {
            """{"id":$it,"type":"admin_adjust","amount":-$it,"balanceBefore":0,"balanceAfter":0,"remark":"#$it#"}"""
        }
        // The reported balance of 7 is what the page header is asserted to show.
        return TestBackend.ok("""{"items":[$items],"page":$page,"pageSize":$size,"total":$total,"balance":7}""")
    }

    /** Logged in on the profile tab, then the ledger card; the ledger answers through [ledger]. */
    private fun openLedger(ledger: (RecordedRequest) -> MockResponse) {
        runBlocking { container.tokenStore.save("t-ledger", 3600) }
        // The route matches on the path without its query string, so every page and filter of the
        // ledger reaches the same branch.
        TestBackend.route = {
            when (it.path!!.substringBefore('?')) {
                "/api/app/me" -> TestBackend.ok("""{"user":{"id":1,"phone":"13800000000","nickname":"小王"},"points":{"balance":7}}""")
                "/api/app/points/ledger" -> {
                    val url = it.requestUrl!!
                    // A request without a type parameter is recorded as "n null", because the
                    // string template prints a null value as null.
                    requests += "${url.queryParameter("page")} ${url.queryParameter("type")}"
                    // The request is recorded before the handler runs, so the handler sees
                    // requests.size already counting the current request.
                    ledger(it)
                }
                else -> null
            }
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("开始录音")
        rule.onNodeWithText("settings").performClick()
        waitForText("13800000000")
        // The ledger card's button may sit below the fold, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("查看").performScrollTo().performClick()
        waitForText("当前余额")
    }

    @Test fun ledgerRetriesAfterAnErrorFiltersByTypeShowsTheEndAndGoesBack() {
        openLedger {
            when {
                // Only the very first ledger request sees size 1, so the load fails once and the
                // retry succeeds.
                requests.size == 1 -> TestBackend.error(500, "INTERNAL_ERROR")
                it.requestUrl!!.queryParameter("type") == "task_refund" -> TestBackend.ok("""{"items":[],"total":0}""")
                else -> ledgerPage(it, 1)
            }
        }
        waitForText("重试")
        rule.onNodeWithText("重试").performClick()
        waitForText("没有更多记录了")
        rule.onNodeWithText("当前余额 7 积分", substring = true).assertExists()
        // ledgerPage with total 1 serves a single row whose amount is -1.
        rule.onNodeWithText("-1").assertExists()

        rule.onNodeWithText("任务退分").performClick()
        waitForText("暂无积分记录")
        // The failed load, its retry and the one filtered load: switching filter asks again from
        // page 1 with the type set.
        assertEquals(listOf("1 null", "1 null", "1 task_refund"), requests)

        rule.onNodeWithText("返回").performClick()
        waitForText("修改昵称")
    }

    /**
     * Serves 45 entries. Each scroll waits until its row exists, so it also waits for the page
     * that holds the row, and no fourth page may be requested once total is reached.
     */
    @Test fun ledgerLoadsTheNextPageAtTheEndOfTheListAndStopsAtTotal() {
        openLedger { ledgerPage(it, 45) }
        waitForText("#1#")
        val list = rule.onNode(hasScrollToIndexAction())
        // Scrolls to a row once it is loaded: the last row brings the list's end into view.
        fun scrollToRow(n: Int) = rule.waitUntil(5_000) { runCatching { list.performScrollToIndex(n - 1) }.isSuccess }
        scrollToRow(20)
        scrollToRow(40)
        scrollToRow(45)
        waitForText("没有更多记录了")
        // Idling first lets any further page request that the list's end might trigger show up
        // before the assertion.
        rule.waitForIdle()
        assertEquals(listOf("1 null", "2 null", "3 null"), requests)
    }

    @Config(qualifiers = "h891dp") // the end of a one-row list shows under the error banner
    @Test fun aPageOfTheOldFilterIsDroppedAndAFailedPageIsNotAskedForAgainAtOnce() {
        // Holds the first page-2 answer of the unfiltered list until the filter has already
        // changed.
        val release = CountDownLatch(1)
        val pageTwoAnswers = AtomicInteger()
        openLedger {
            when {
                // The filtered list gets a single row, #999#, and a total of 1, so it ends at
                // once.
                it.requestUrl!!.queryParameter("type") == "task_refund" -> TestBackend.ok("""{"items":[{"id":999,"type":"task_refund",
                    "amount":5,"balanceBefore":0,"balanceAfter":0,"remark":"#999#"}],"page":1,"pageSize":20,"total":1,"balance":7}""")
                // The fourth request is the reload of 全部 after switching back. It gets a single
                // row but a total of 45, so the list's end shows at once and page 2 is asked for.
                requests.size == 4 -> TestBackend.ok("""{"items":[{"id":1,"type":"admin_adjust","amount":-1,"balanceBefore":0,
                    "balanceAfter":0,"remark":"#1#"}],"page":1,"pageSize":20,"total":45,"balance":7}""")
                it.requestUrl!!.queryParameter("page") != "2" -> ledgerPage(it, 45)
                // The body is built first and the server thread then blocks on the latch, so this
                // stale page arrives only after release.
                pageTwoAnswers.getAndIncrement() == 0 -> ledgerPage(it, 45).also { release.await(5, TimeUnit.SECONDS) }
                // slow enough that the page shows as loading before it fails
                else -> TestBackend.error(500, "INTERNAL_ERROR").setHeadersDelay(300, TimeUnit.MILLISECONDS)
            }
        }
        waitForText("#1#")
        // Scrolling to the twentieth row brings the end of the first page into view and requests
        // page 2.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        rule.waitUntil(5_000) { "2 null" in requests }
        // the page of 全部 is still on its way when the filter changes
        rule.onNodeWithText("任务退分").performClick()
        waitForText("#999#")
        release.countDown()
        TestBackend.awaitAnswers(rule, container)
        // Row 21 would come from the stale page 2, so its absence shows that the answer for the
        // old filter was dropped.
        rule.onNodeWithText("#21#", substring = true).assertDoesNotExist()
        rule.onNodeWithText("没有更多记录了").assertExists()

        // one row of 45: the end of the list shows at once and asks for page 2, which fails
        rule.onNodeWithText("全部").performClick()
        // The text shown for the failed page 2 of the reloaded list.
        waitForText("服务内部错误")
        // Waits as long as the failing answer's header delay, so an immediate second page-2
        // request would already be recorded before the check.
        Thread.sleep(300)
        TestBackend.awaitAnswers(rule, container)
        // Page 2 appears once after the reload: after its failure it is not requested again at
        // once.
        assertEquals(listOf("1 null", "2 null", "1 task_refund", "1 null", "2 null"), requests)
    }

    /**
     * Reads TestBackend.server before any test runs, so the server exists before the first
     * activity is launched.
     */
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }
}
