/*
 * Checks that app start-up moves audio left in cacheDir/recordings and older files in
 * filesDir/recordings into media storage, and lists both in the archive index. The @BeforeClass
 * route blocks the app's /api/app/config request on a latch, so start-up cannot look for files
 * before the test has written them. The test then counts the latch down and polls index.json until
 * both moves are recorded.
 */
package com.welderio.meetingrecorder

import androidx.test.core.app.ApplicationProvider
import com.welderio.meetingrecorder.feature.record.RecordingJobsTest.Companion.AUDIO
import com.welderio.meetingrecorder.stubs.MediaStoreStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app = ApplicationProvider.getApplicationContext<MeetingRecorderApp>()

    @After fun tearDown() = TestBackend.reset()

    @Test fun startUpRecoversLeftoverRecordingsAndMovesLegacyFilesToPublicStorage() {
        MediaStoreStandIn.register()
        val leftover = File(app.cacheDir, "recordings/recording-1.m4a").apply { parentFile!!.mkdirs(); writeBytes(AUDIO) }
        val legacy = File(app.filesDir, "recordings/录音-legacy.m4a").apply { parentFile!!.mkdirs(); writeBytes(AUDIO) }
        // Releases the config request held in the route. The route then returns null, so config
        // gets a 404 and start-up goes on.
        startUp.countDown()

        val index = File(app.filesDir, "recordings/index.json")
        val deadline = System.currentTimeMillis() + 10_000
        while (Regex("content://media/").findAll(if (index.exists()) index.readText() else "").count() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        val entries = app.container.archiveStore.loadAll()
        assertEquals(2, entries.size)
        // Both entries point into media storage and keep the full AUDIO size, so no bytes were
        // lost in the move.
        assertTrue(entries.all { it.sourceUri!!.startsWith("content://media/") && it.fileSizeBytes == AUDIO.size.toLong() })
        assertTrue(entries.any { it.fileName == legacy.name })
        // Neither source file may remain after its move.
        assertFalse(leftover.exists() || legacy.exists())
    }

    companion object {
        private val startUp = CountDownLatch(1)

        /** Holds the app's start-up at its config request (it looks for files after it) until the test has left them. */
        @BeforeClass @JvmStatic fun holdStartUp() {
            TestBackend.reset() // the test's app builds its own container
            // await gives up after 10 s, so a test that never counts down cannot hold start-up
            // forever; the route then falls through to null.
            TestBackend.route = { if (it.path == "/api/app/config") startUp.await(10, TimeUnit.SECONDS); null }
        }
    }
}
