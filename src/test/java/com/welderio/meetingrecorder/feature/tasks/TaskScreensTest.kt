/*
 * Drives MainActivity under Robolectric through the task list and task detail screens, with every
 * server answer chosen per test. Each test installs a handler with serve, which logs each request
 * into requests and answers by path; openTasks then saves a token, launches the activity and
 * clicks through to the list, and later steps click and wait by visible text. Timed behaviour such
 * as polling and the cancel countdown is moved on with advance, which runs the main looper's clock
 * forward. Several handlers block on a CountDownLatch so the test can check the screen while an
 * answer is still pending, then release it. tearDown clears the saved token and resets TestBackend
 * after every test.
 */
package com.welderio.meetingrecorder.feature.tasks

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.MainActivity
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.TestBackend
import com.welderio.meetingrecorder.stubs.MediaStoreStandIn
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The task list and task detail screens through MainActivity, against TestBackend. */
@RunWith(RobolectricTestRunner::class)
class TaskScreensTest {
    /**
     * An empty rule launches nothing itself: ActivityScenario.launch in openTasks supplies the
     * activity, and the rule only finds nodes and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val container = ApplicationProvider.getApplicationContext<MeetingRecorderApp>().container
    /**
     * Handlers run off the test thread (several block on latches the test thread releases), so
     * appends there and reads here must not race.
     */
    private val requests = CopyOnWriteArrayList<String>()

    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
    }

    /** Answers by path (query left off) and notes each request as "METHOD /path?query". */
    private fun serve(answer: (String, RecordedRequest) -> MockResponse?) {
        // The log keeps r.path with its query, while handlers get the encoded path alone. So
        // "/api/app/tasks?status=succeeded" is matched as "/api/app/tasks" but still logged with
        // its query for calls to count.
        TestBackend.route = { r ->
            requests += "${r.method} ${r.path}"
            answer(r.requestUrl!!.encodedPath, r)
        }
    }

    /**
     * A prefix ending in "?", such as "GET /api/app/tasks?", counts list calls with a query and
     * leaves out "GET /api/app/tasks/S1".
     */
    private fun calls(prefix: String) = requests.count { it.startsWith(prefix) }

    /**
     * more is spliced in raw after status, so it must begin with a comma. The title 会议<no> is the
     * text the tests look for and click.
     */
    private fun task(no: String, status: String, more: String = "") =
        """{"taskNo":"$no","title":"会议$no","status":"$status"$more}"""

    /**
     * A total above the number of items, as in 21 against 20, leaves rows for a further page.
     */
    private fun page(total: Int, vararg items: String) =
        TestBackend.ok("""{"items":[${items.joinToString(",")}],"total":$total}""")

    private fun detail(task: String, files: String = "[]") = TestBackend.ok("""{"task":$task,"files":$files}""")

    /**
     * Gives false rather than failing when nothing matches, which is what the negative checks
     * need.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(5_000) { shown(text) }

    /**
     * Matches the exact text and takes the first match. The scroll is tried and its failure
     * ignored, because performScrollTo throws for a node with no scrollable parent.
     */
    private fun click(text: String) =
        rule.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** Moves the app's clock on (the view models' delays run on the main looper). */
    private fun advance(seconds: Long) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    private fun openTasks() {
        // Saved before the launch, so the activity already has a token when it starts.
        runBlocking { container.tokenStore.save("t-tasks", 3600) }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("categories")
        click("categories")
    }

    private fun openDetail(no: String) {
        openTasks()
        waitFor("会议$no")
        click("会议$no")
        waitFor("任务号")
    }

    @Test fun taskListRetriesPagesResubmitsRefreshesFiltersAndOpensDetail() {
        // Counts every unfiltered list call that reaches the check below, page 2 included, because
        // the page check comes after it. The wait for 3 calls further down therefore relies on no
        // page 2 request having been sent yet.
        val listCalls = AtomicInteger()
        var polled = false // from the auto refresh on, the last row of page 1 is another task
        var resubmitted = false
        // Holds the resubmit answer so the disabled in-flight button can be checked before the
        // answer lands.
        val release = CountDownLatch(1)
        serve { path, r ->
            val url = r.requestUrl!!
            when {
                path == "/api/app/tasks" && url.queryParameter("status") == "succeeded" -> page(1, task("S1", "succeeded"))
                // Only the first unfiltered call fails, which gives the error text and its retry.
                // The retry gets the normal page.
                path == "/api/app/tasks" && listCalls.getAndIncrement() == 0 -> TestBackend.error(500, "INTERNAL_ERROR")
                path == "/api/app/tasks" && url.queryParameter("page") == "2" -> page(21, task("T21", "pending"))
                // Twenty rows. T01 carries progress 50 and turns from failed to running after the
                // resubmit, and row 20 turns from T20 into T99 once polled is set.
                path == "/api/app/tasks" -> page(21, *(1..20).map {
                    if (it == 1) task("T01", if (resubmitted) "running" else "failed", ""","progress":50""")
                    else task("T%02d".format(if (it == 20 && polled) 99 else it), "running")
                }.toTypedArray())
                path == "/api/app/tasks/T01/resubmit" -> {
                    // Blocks this server thread for up to 5 s. It answers anyway if the latch is
                    // never released.
                    release.await(5, TimeUnit.SECONDS)
                    // Set before answering, so any list call after the resubmit sees T01 running.
                    resubmitted = true
                    TestBackend.ok("""{"taskNo":"T01","status":"pending"}""")
                }
                path == "/api/app/tasks/S1" -> detail(task("S1", "succeeded"))
                else -> null
            }
        }
        openTasks()
        waitFor("服务内部错误")
        click("重试")
        waitFor("会议T01")

        click("重新提交")
        waitFor("重新提交中…")
        // While the resubmit is held, the button shows its progress text and cannot be clicked a
        // second time.
        rule.onNode(hasClickAction() and hasText("重新提交中…")).assertIsNotEnabled()
        release.countDown()
        waitFor("已重新提交，任务进入排队")
        // The list refreshes after the resubmit (its third answer); the resubmit's own answer
        // already shows T01 pending at 进度 50%. Page only once that refresh has landed.
        rule.waitUntil(5_000) {
            rule.waitForIdle()
            listCalls.get() == 3 && TestBackend.answered(container)
        }
        waitFor("进度 50%")

        // Index 20 is the 21st row, past the 20 loaded, so reaching it must request page=2. That
        // page is answered with T21.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        waitFor("会议T21")
        assertTrue(requests.any { it.contains("/api/app/tasks?page=2") })

        polled = true
        // Five seconds of looper time let the list refresh on its own. By then row 20 of the
        // refreshed page is T99.
        advance(5)
        waitFor("会议T99")

        click("已完成")
        waitFor("会议S1")
        assertTrue(!shown("会议T03"))
        click("会议S1")
        waitFor("任务号")
        // Counted only after the detail is shown. The 12 s that follow must add no list request.
        val listed = calls("GET /api/app/tasks?")
        advance(12)
        assertEquals("no list refresh once the list has left", listed, calls("GET /api/app/tasks?"))
    }

    @Test fun taskListKeepsTheChosenFilterWhenAnOlderPollAnswersLateAndWaitsAfterAFailedPage() {
        // Only calls that are neither filtered nor for page 2 reach the counter. Its second call,
        // the first poll, gets A1 and is held on the latch so it answers after the filter has
        // changed.
        val listCalls = AtomicInteger()
        val release = CountDownLatch(1)
        serve { path, r ->
            when {
                path != "/api/app/tasks" -> null
                r.requestUrl!!.queryParameter("status") == "succeeded" -> page(1, task("S1", "succeeded"))
                // slow enough that the page shows as loading before it fails
                r.requestUrl!!.queryParameter("page") == "2" -> TestBackend.error(500, "INTERNAL_ERROR").setHeadersDelay(300, TimeUnit.MILLISECONDS)
                listCalls.getAndIncrement() == 1 -> page(21, task("A1", "running")).also { release.await(5, TimeUnit.SECONDS) }
                else -> page(21, *(1..20).map { task("T%02d".format(it), "running") }.toTypedArray())
            }
        }
        openTasks()
        waitFor("会议T01")
        advance(5) // the poll of 全部 is still on its way when the filter changes
        // Makes sure the poll has reached the server before the filter is switched.
        rule.waitUntil(5_000) { listCalls.get() == 2 }
        click("已完成")
        waitFor("会议S1")
        release.countDown()
        TestBackend.awaitAnswers(rule, container)
        // The late answer from the 全部 poll has been handled by now and must not replace the 已完成
        // rows.
        assertTrue(shown("会议S1") && !shown("会议A1"))

        click("全部")
        waitFor("会议T01")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        waitFor("服务内部错误")
        // Outlasts the 300 ms header delay, so a retry sent straight after the failure would be
        // counted below.
        Thread.sleep(300)
        TestBackend.awaitAnswers(rule, container)
        assertEquals(1, calls("GET /api/app/tasks?page=2"))
    }

    @Test fun taskDetailCountsDownCancelsWithRefundStopsPollingAndGoesBack() {
        // Evaluated at the first detail request, so the deadline lies 45 s after that fetch and
        // the first countdown reading falls between 40 and 45.
        val deadline by lazy { Instant.ofEpochMilli(System.currentTimeMillis() + 45_000).toString() }
        var cancelled = false
        serve { path, _ ->
            when (path) {
                "/api/app/tasks" -> page(1, task("D1", "running"))
                "/api/app/tasks/D1" -> detail(
                    if (cancelled) task("D1", "cancelled", ""","refundedPoints":12""")
                    else task("D1", "running", ""","progress":40,"cancelDeadlineAt":"$deadline","withinCancelWindow":true"""),
                )
                "/api/app/tasks/D1/cancel" -> {
                    cancelled = true
                    TestBackend.ok("""{"taskNo":"D1","status":"cancelled","refundedPoints":12}""")
                }
                else -> null
            }
        }
        openDetail("D1")
        waitFor("剩余 ")
        // Expects exactly one node holding "剩余 ". From a text such as "剩余 44 秒" it reads 44.
        fun left() = rule.onAllNodes(hasText("剩余 ", substring = true)).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].joinToString().let { Regex("剩余 (\\d+) 秒").find(it)!!.groupValues[1].toInt() }
        val first = left()
        assertTrue("countdown $first", first in 40..45)
        Thread.sleep(2_000) // the countdown reads the wall clock, its ticks wait on the looper's
        advance(2)
        assertTrue(left() < first)

        click("取消并退分")
        // The cancel answer's refundedPoints of 12 gives this message. The refetched detail, now
        // cancelled with refundedPoints 12, gives the next text.
        waitFor("已取消，已退 12 积分")
        waitFor("已退分")
        val fetched = calls("GET /api/app/tasks/D1")
        advance(12)
        // At a terminal status, 12 s of looper time must bring no further GET of the detail.
        assertEquals("polling stops at a terminal status", fetched, calls("GET /api/app/tasks/D1"))

        click("返回")
        waitFor("自动刷新中")
    }

    @Test fun succeededTaskPreviewsItsMarkdownAndSavesMdPdfAndWordToDownloadsAndShares() {
        // Registered before the app touches the media store, so saved downloads land in this
        // in-memory store and can be read back.
        MediaStoreStandIn.register()
        // A heading, a bold span and a table. The preview must show "结论：按期上线" without the
        // asterisks, so the Markdown is rendered rather than shown raw.
        val notes = "# 纪要标题\n\n- **结论**：按期上线\n\n| 负责人 | 事项 |\n|---|---|\n| 张三 | 跟进 |"
        val files = """[{"kind":"md","fileName":"R1.md"},{"kind":"pdf","fileName":"R1.pdf","mimeType":"application/pdf"}]"""
        serve { path, _ ->
            when (path) {
                "/api/app/tasks" -> page(1, task("R1", "succeeded"))
                "/api/app/tasks/R1" -> detail(task("R1", "succeeded"), files)
                "/api/app/tasks/R1/result", "/api/app/tasks/R1/files/md/download" -> MockResponse().setBody(notes)
                "/api/app/tasks/R1/files/pdf/download" -> MockResponse().setBody("%PDF-1.4 notes")
                else -> null
            }
        }
        openDetail("R1")
        click("预览 Markdown")
        waitFor("Markdown 预览")
        listOf("纪要标题", "结论：按期上线", "负责人", "张三").forEach { assertTrue(it, shown(it)) }
        click("收起")
        rule.waitUntil(5_000) { !shown("Markdown 预览") }

        /** The file the share sheet was opened with, read back from the media store. */
        fun shared(): ByteArray {
            val app = ApplicationProvider.getApplicationContext<MeetingRecorderApp>()
            // Drains every activity started so far and keeps the last chooser, which is the share
            // sheet opened by the latest save. last throws if none was started.
            val chooser = generateSequence { shadowOf(app).nextStartedActivity }.last { it.action == Intent.ACTION_CHOOSER }
            // The chooser wraps the share intent, and its EXTRA_STREAM is the saved item's uri in
            // the media store.
            val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
        click("下载 MD")
        waitFor("已保存到系统「下载」：R1.md，请在分享面板中选择微信好友")
        assertEquals(notes, String(shared()))
        click("下载 PDF")
        waitFor("已保存到系统「下载」：R1.pdf")
        assertEquals("%PDF-1.4 notes", String(shared()))
        click("导出 Word")
        waitFor("已保存到系统「下载」：会议R1.docx")
        // A .docx is a zip archive whose body text sits in word/document.xml, so that entry must
        // carry text from the notes.
        val document = ZipInputStream(shared().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name == "word/document.xml" }.let { String(zip.readBytes()) }
        }
        assertTrue(document, "按期上线" in document && "张三" in document)
    }

    @Test fun cancelTellsAcceptedWhileRunningApartFromCancelled() {
        // The first cancel is answered as still running and the second as cancelled. A third call
        // would make removeFirst throw.
        val answers = ArrayDeque(listOf("running", "cancelled"))
        serve { path, _ ->
            when (path) {
                "/api/app/tasks" -> page(1, task("C1", "running"))
                "/api/app/tasks/C1" -> detail(task("C1", "running"))
                "/api/app/tasks/C1/cancel" -> TestBackend.ok("""{"taskNo":"C1","status":"${answers.removeFirst()}"}""")
                else -> null
            }
        }
        openDetail("C1")
        click("取消并退分")
        waitFor("取消已受理（引擎执行中），退分将在引擎确认后到账")
        click("取消并退分")
        rule.waitUntil(5_000) { shown("已取消") && !shown("取消已受理") }
        // The cancelled answer carries no refundedPoints, so no refund text may appear.
        assertTrue(!shown("已退"))
    }

    @Test fun resubmitFromDetailRestartsPollingAndAConflictRefetchesTheTask() {
        var status = "failed"
        val resubmits = AtomicInteger()
        val conflictSeen = CountDownLatch(1)
        serve { path, _ ->
            when (path) {
                "/api/app/tasks" -> page(1, task("F1", "failed"))
                "/api/app/tasks/F1" -> {
                    // The refetch's answer clears the conflict's text: held until the test saw it.
                    if (status == "succeeded") conflictSeen.await(5, TimeUnit.SECONDS)
                    detail(task("F1", status))
                }
                "/api/app/tasks/F1/resubmit" ->
                    if (resubmits.getAndIncrement() == 0) TestBackend.ok("""{"taskNo":"F1","status":"pending","maxAttempts":3}""")
                    else TestBackend.error(409, "TASK_STATE_CONFLICT").also { status = "succeeded" }
                else -> null
            }
        }
        openDetail("F1")
        click("重新提交")
        waitFor("已重新提交，任务进入排队")
        waitFor("排队中")
        advance(5) // the restarted poll sees the new attempt fail again
        waitFor("重新提交不会再次扣除积分")
        click("重新提交")
        waitFor("任务状态已变化")
        conflictSeen.countDown()
        waitFor("已完成")
    }

    @Test fun previewErrorsShowTheirTextAndMissingPdfIsNoted() {
        // The first preview gets a bare 404 with no error envelope, which should fall back to
        // showing the HTTP status. The second gets an enveloped FILE_NOT_FOUND, which should show
        // its own message.
        val bodies = ArrayDeque(listOf(MockResponse().setResponseCode(404), TestBackend.error(404, "FILE_NOT_FOUND")))
        serve { path, _ ->
            when (path) {
                "/api/app/tasks" -> page(1, task("P1", "succeeded"))
                "/api/app/tasks/P1" -> detail(task("P1", "succeeded"), """[{"kind":"md","fileName":"P1.md"}]""")
                "/api/app/tasks/P1/result" -> bodies.removeFirst()
                else -> null
            }
        }
        openDetail("P1")
        // The files list holds only an md entry, so the detail notes that no PDF is available.
        waitFor("PDF 暂不可用，可下载 Markdown")
        click("预览 Markdown")
        waitFor("预览失败（HTTP 404）")
        click("预览 Markdown")
        waitFor("结果文件缺失")
        assertTrue(!shown("Markdown 预览"))
    }

    companion object {
        /**
         * Only reads TestBackend.server and drops the value, so whatever sits behind that property
         * runs once, before the class's first test.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.server }
    }
}
