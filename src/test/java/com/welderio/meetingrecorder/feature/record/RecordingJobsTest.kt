package com.welderio.meetingrecorder.feature.record

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.MainActivity
import com.welderio.meetingrecorder.MeetingRecorderApp
import com.welderio.meetingrecorder.R
import com.welderio.meetingrecorder.TestBackend
import com.welderio.meetingrecorder.core.archive.RecordingArchiveStore
import com.welderio.meetingrecorder.core.recorder.RecordingService
import com.welderio.meetingrecorder.stubs.MediaStoreStandIn
import com.welderio.meetingrecorder.stubs.MicrophoneStandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The record screen's jobs through MainActivity, with the microphone and media store stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MicrophoneStandIn::class])
class RecordingJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MeetingRecorderApp>()
    private val container = app.container
    /**
     * The engine's working folder in the cache; after an abandoned or a finished recording it is
     * expected to be empty.
     */
    private val engineFolder = File(app.cacheDir, "recordings")

    /**
     * Waits up to 10 s for the permit that configRoute releases when the start-up config request
     * is answered.
     */
    @Before fun setUp() {
        // the app's start-up looks for leftovers right after its config request; let it finish first
        startUps.tryAcquire(10, TimeUnit.SECONDS)
        MediaStoreStandIn.register()
        runBlocking { container.tokenStore.save("t-rec", 3600) }
    }

    /**
     * Restoring configRoute lets the next test's start-up config request be answered and release
     * its permit.
     */
    @After fun tearDown() {
        runBlocking { container.tokenStore.clear() }
        TestBackend.reset()
        TestBackend.route = configRoute
    }

    /**
     * Unless granted is false, both permissions are granted before launch, so recording starts
     * without a dialog.
     */
    private fun launch(granted: Boolean = true): ActivityScenario<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        return ActivityScenario.launch(MainActivity::class.java).also { waitFor("开始录音") }
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the first node with exactly this text; nodes outside a scrollable container fail
     * performScrollTo, and that failure is ignored.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    /** Lets the app's clock run (it stands still under Robolectric otherwise). */
    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /**
     * Where an archived file is expected on shared storage under Recordings/MeetingRecorder.
     */
    private fun publicFile(fileName: String) = File(Environment.getExternalStorageDirectory(), "Recordings/MeetingRecorder/$fileName")

    /**
     * Archives a copy of AUDIO with the given duration and returns the new entry.
     */
    private fun archive(durationMs: Long) = runBlocking {
        Thread.sleep(5) // distinct creation times
        container.archiveStore.archive(File(app.cacheDir, "seed.m4a").apply { writeBytes(AUDIO) }, durationMs)
    }

    @Test fun recordAsksPermissionPausesResumesAndArchivesToPublicRecordings() {
        val scenario = launch(granted = false)
        click("开始录音")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Both permissions are requested together in one request.
            assertEquals(listOf(RECORD_AUDIO, POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // Feeds the activity a granted result for both permissions, as the system dialog
            // would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PERMISSION_GRANTED })
        }
        waitFor("暂停")
        // Builds the service from the intent the app started, so its foreground notification can
        // be inspected.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.recording_notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.recording_notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.recording_notification_channel),
            app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId).name)

        advance(5_000)
        click("放弃本次录音")
        waitFor("开始录音")
        // Abandoning a recording leaves nothing in the engine folder.
        assertEquals(0, engineFolder.list()!!.size)

        click("开始录音")
        // 30.5 s on the clock shows as 00:30 on the timer.
        advance(30_500)
        waitFor("00:30 / 最长 480 分钟")
        waitFor("文件大小：0.2 MB / 200 MB")
        val level = rule.onAllNodes(hasContentDescription("实时音量", substring = true)).fetchSemanticsNodes().single().config[ContentDescription]
        // Some sound has been picked up, so the level is not 0%.
        assertNotEquals(listOf("实时音量 0%"), level)
        click("暂停")
        // Ten seconds while paused leave the timer at 00:30.
        advance(10_000)
        waitFor("继续")
        rule.onNodeWithText("00:30", substring = true).assertExists()
        click("继续")
        // 30 s recorded before the pause plus 30 s after it make the saved 1分0秒.
        advance(30_000)
        click("完成")
        waitFor("录音已保存到本地历史（1分0秒）")
        // The last stopped service is the recording service, so finishing stops it.
        assertEquals(RecordingService::class.java.name, generateSequence { shadowOf(app).nextStoppedService }.last().component!!.className)
        val entry = container.archiveStore.loadAll().single()
        // The range allows for the extra 500 ms spent before the first pause.
        assertTrue(entry.durationMs in 60_000..61_000)
        advance(5_000)
        assertEquals("a stopped recording's duration stands still", entry.durationMs, container.recordingEngine.durationMs)
        assertTrue(entry.sourceUri!!.startsWith("content://media/external_primary/audio/media/"))
        // The public copy has the size recorded in the entry.
        assertEquals(entry.fileSizeBytes, publicFile(entry.fileName).length())
        assertEquals(0, engineFolder.list()!!.size)
    }

    /**
     * The config is refreshed with a 1 MB limit before launch. At the pace of about 0.2 MB per 30
     * s seen in the first test, 1 MB takes roughly 150 s, so 180 s passes the limit.
     */
    @Test fun recordingStopsByItselfAtTheSizeLimitWithItsReason() {
        TestBackend.route = { if (it.path == "/api/app/config") TestBackend.ok("""{"maxAudioSizeMb":1}""") else null }
        runBlocking { container.refreshConfig() }
        launch()
        click("开始录音")
        advance(180_000)
        waitFor("录音文件已达到 1MB 上限，已自动结束")
        waitFor("录音已保存到本地历史")
        // The stopped file holds at least 1 MiB (1024 × 1024 bytes).
        assertTrue(container.archiveStore.loadAll().single().fileSizeBytes >= 1024 * 1024)
    }

    @Test fun submitUploadsTheArchiveAndConfirmsAfterACancelAndAnExpiredConfirmation() {
        val uploads = mutableListOf<String>()
        val points = """"points":{"balanceBefore":100,"reservePoints":3,"balanceAfter":97}"""
        // Uploads are numbered T1, T2, T3 in arrival order. T1 is cancelled, confirming T2 fails
        // with 410 CONFIRM_EXPIRED, and only T3 is confirmed.
        TestBackend.route = { request ->
            when (request.method + " " + request.path) {
                "POST /api/app/tasks/estimate" -> TestBackend.ok("""{"estimatedChars":244,"pointsRate":10,"minChargePoints":1,
                    "reservePointsEstimate":3,"balance":100,"balanceAfterEstimate":97}""")
                "POST /api/app/tasks" -> synchronized(uploads) {
                    // ISO-8859-1 maps each byte to one char, so binary audio and UTF-8 names can
                    // be searched in the body as strings.
                    uploads += request.body.readString(Charsets.ISO_8859_1)
                    TestBackend.ok("""{"task":{"taskNo":"T${uploads.size}","title":"会议","status":"awaiting_confirm"},$points,"cancelWindowSeconds":60}""")
                }
                "POST /api/app/tasks/T1/cancel" -> TestBackend.ok("""{"taskNo":"T1","status":"cancelled"}""")
                "POST /api/app/tasks/T2/confirm" -> TestBackend.error(410, "CONFIRM_EXPIRED")
                "POST /api/app/tasks/T3/confirm" -> TestBackend.ok("""{"taskNo":"T3","status":"pending",$points}""")
                else -> null
            }
        }
        launch()
        click("开始录音")
        // 61 s recorded shows as 1分1秒.
        advance(61_000)
        click("完成")
        waitFor("录音已保存到本地历史（1分1秒）")
        click("提交转会议记录")
        waitFor("确认后 60 秒内取消可全额退分")
        listOf("本次预扣", "3 积分", "确认后余额", "97 积分").forEach(::waitFor)
        click("取消任务（不扣分）")
        waitFor("已取消本次提交")
        waitFor("费用预估")
        click("提交转会议记录")
        waitFor("确认扣分并开始转写")
        // T2's confirmation has expired, so the screen falls back to the submit button.
        click("确认扣分并开始转写")
        waitFor("提交转会议记录")
        click("提交转会议记录")
        waitFor("确认扣分并开始转写")
        click("确认扣分并开始转写")
        waitFor("提交成功")

        val entry = container.archiveStore.loadAll().single()
        assertEquals("T3" to "pending", entry.submittedTaskNo to entry.submittedTaskStatusRaw)
        val audio = app.contentResolver.openInputStream(Uri.parse(entry.sourceUri))!!.use { it.readBytes() }.toString(Charsets.ISO_8859_1)
        // The file name's UTF-8 bytes are put in the same byte-per-char form as the recorded
        // upload bodies.
        val fileName = entry.fileName.toByteArray().toString(Charsets.ISO_8859_1)
        assertTrue(uploads.all { "filename=\"$fileName\"" in it && audio in it && "two_phase" in it })
        // a cancelled or expired task keeps its clientRequestId, so each new submission needs its own
        assertEquals(3, uploads.map { Regex("name=\"clientRequestId\"[\\s\\S]*?\r\n\r\n(.*)\r\n").find(it)!!.groupValues[1] }.distinct().size)

        // After success, the task progress page opens, then the meetings tab leads back to a new
        // recording.
        click("查看任务进度")
        waitFor("执行中")
        click("meetings")
        click("开始新录音")
        waitFor("开始录音")
    }

    @Test fun historyShowsLatestThreeRefreshesStatusesLoadsOpensAndDeletes() {
        // Four archives with distinct durations; the history shows only the latest three, so the
        // oldest is hidden.
        val oldest = archive(61_000)
        val running = archive(62_000)
        val unsubmitted = archive(63_000)
        archive(64_000)
        // Marking an entry submitted with status running makes the app query T-run at launch and
        // store its new status.
        runBlocking { container.archiveStore.markSubmitted(running.id, "T-run", "running") }
        TestBackend.route = {
            if (it.path == "/api/app/tasks/T-run") TestBackend.ok("""{"task":{"taskNo":"T-run","title":"周会纪要","status":"succeeded"}}""") else null
        }
        launch()
        waitFor("已提交")
        assertEquals("succeeded", container.archiveStore.loadAll().first { it.id == running.id }.submittedTaskStatusRaw)
        // Two of the three shown entries were never submitted.
        assertEquals(2, rule.onAllNodes(hasText("未提交", substring = true)).fetchSemanticsNodes().size)
        rule.onNodeWithText(oldest.fileName.removeSuffix(".m4a"), substring = true).assertDoesNotExist()

        // Opening an unsubmitted entry loads it as the current recording, which shows its 63 s as
        // 1分3秒.
        click(unsubmitted.fileName.removeSuffix(".m4a"))
        waitFor("已载入历史录音")
        waitFor("录音已保存到本地历史（1分3秒）")
        // A submitted entry opens its task, which shows the task's title.
        click(running.fileName.removeSuffix(".m4a"))
        waitFor("周会纪要")
        click("返回")
        click("查看全部 >")
        waitFor(oldest.fileName.removeSuffix(".m4a"))
        // The fourth delete button in the full list; the asserts below show that it removes the
        // oldest entry.
        rule.onAllNodes(hasText("删除"))[3].performClick()
        rule.waitUntil(5_000) { container.archiveStore.loadAll().size == 3 }
        assertTrue(container.archiveStore.loadAll().none { it.id == oldest.id })
        // Deleting an entry also removes its public file.
        assertFalse(publicFile(oldest.fileName).exists())
    }

    @Test fun indexIsRebuiltFromPublicAndInternalRecordingsWhenIndexJsonIsMissing() {
        val public = archive(61_000)
        // A recording that exists only in internal storage, with no index entry.
        val internal = File(app.filesDir, "recordings/录音-internal.m4a").apply { writeBytes(AUDIO) }
        val index = File(app.filesDir, "recordings/index.json")
        // The assert shows the index existed before it was deleted.
        assertTrue(index.delete())

        // A new store instance reads from disk, not from the container's store.
        val store = RecordingArchiveStore(app)
        val rebuilt = store.loadEntries()
        // The rebuilt ids are the public entry's id and the internal file's name.
        assertEquals(setOf(public.id, internal.name), rebuilt.map { it.id }.toSet())
        assertEquals(setOf(public.fileSizeBytes, internal.length()), rebuilt.map { it.fileSizeBytes }.toSet())
        assertTrue(rebuilt.all(store::exists))
        // Rebuilding writes the index out again.
        assertTrue(index.exists())
    }

    companion object {
        /**
         * The seed bytes written for archived entries; upload bodies are checked to contain them
         * unchanged.
         */
        val AUDIO = byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(2_000) { it.toByte() }

        /**
         * Starts with no permits; each answered config request adds one, which setUp consumes.
         */
        private val startUps = Semaphore(0)
        private val configRoute: (RecordedRequest) -> MockResponse? = {
            if (it.path == "/api/app/config") TestBackend.ok("{}").also { startUps.release() } else null
        }

        /**
         * Sets configRoute before any test, so the start-up config request made for the first test
         * is answered too.
         */
        @BeforeClass @JvmStatic fun backend() {
            TestBackend.reset()
            TestBackend.route = configRoute
        }
    }
}
