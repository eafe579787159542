/*
 * Unit tests for plain rules about recordings, with no Android or network involved. They cover the
 * order in which RecordingLimits.checkForSubmit reports failures, the four outcomes of
 * ArchivedEntryLoader.plan, how an ArchiveEntry's task number and raw status map to a
 * HistoryState, and which entries ArchiveLogic.refreshTargets picks.
 */
package com.welderio.meetingrecorder.core.archive

import com.welderio.meetingrecorder.core.archive.ArchivedEntryLoader.LoadResult
import com.welderio.meetingrecorder.core.recorder.RecordingLimits
import com.welderio.meetingrecorder.core.recorder.RecordingLimits.SubmitCheck
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingRulesTest {
    @Test fun checkForSubmitReportsTheFirstFailureInItsOrder() {
        // With capBytes 100 and maxDurationMinutes 2, the bounds are 60 000 ms minimum, 120 000 ms
        // maximum and 100 bytes.
        fun check(durationMs: Long, sizeBytes: Long) = RecordingLimits.checkForSubmit(durationMs, sizeBytes, capBytes = 100, maxDurationMinutes = 2)
        assertEquals(SubmitCheck.Fail("录音时长无效，请重新录制"), check(0, 0))
        // Each case passes every earlier check: 59 999 ms with 0 bytes fails on length before
        // emptiness. 120 000 ms is allowed, so its 0 bytes then fail as empty. 60 000 ms with 100
        // bytes passes, so the cap is inclusive.
        assertEquals(SubmitCheck.Fail("录音不足 1 分钟，无法提交"), check(59_999, 0))
        assertEquals(SubmitCheck.Fail("录音超过 2 分钟上限，无法提交"), check(120_001, 0))
        assertEquals(SubmitCheck.Fail("录音文件为空，请重新录制"), check(120_000, 0))
        assertEquals(SubmitCheck.Fail("录音文件超过大小上限，请分段录制"), check(60_000, 101))
        assertEquals(SubmitCheck.Ok, check(60_000, 100))
    }

    @Test fun archivedEntryLoaderOutcomes() {
        val fresh = ArchiveEntry("a", "a.m4a", 1)
        val submitted = ArchiveEntry("b", "b.m4a", 2, submittedTaskNo = "T1")
        val entries = listOf(fresh, submitted)
        // An unknown id gives NotFound even though the file check would succeed.
        assertEquals(LoadResult.NotFound, ArchivedEntryLoader.plan(entries, "x") { true })
        // The file check throws, so plan must return AlreadySubmitted without calling it.
        assertEquals(LoadResult.AlreadySubmitted, ArchivedEntryLoader.plan(entries, "b") { error("a submitted entry's file is not looked at") })
        assertEquals(LoadResult.FileMissing, ArchivedEntryLoader.plan(entries, "a") { false })
        assertEquals(LoadResult.Loaded(fresh), ArchivedEntryLoader.plan(entries, "a") { it == fresh })
    }

    @Test fun historyStateAndTheEntriesWhoseStatusIsRefreshed() {
        // The id combines task number and status, so each map key is distinct.
        fun entry(taskNo: String?, status: String?) = ArchiveEntry("$taskNo/$status", "x.m4a", 0, submittedTaskNo = taskNo, submittedTaskStatusRaw = status)
        val states = mapOf(
            entry(null, "running") to HistoryState.UNSUBMITTED,
            entry("T1", "pending") to HistoryState.PROCESSING,
            entry("T2", "running") to HistoryState.PROCESSING,
            entry("T3", "awaiting_confirm") to HistoryState.PROCESSING,
            entry("T4", "succeeded") to HistoryState.SUBMITTED,
            entry("T5", null) to HistoryState.SUBMITTED,
            entry("T6", "Running") to HistoryState.SUBMITTED,
        )
        // Only a task number with lowercase pending, running or awaiting_confirm counts as
        // PROCESSING. "Running" and a null status count as SUBMITTED, and no task number gives
        // UNSUBMITTED whatever the status.
        assertEquals(states.values.toList(), states.keys.map { it.historyState })
        // refreshTargets keeps exactly the PROCESSING entries, in input order.
        assertEquals(listOf("T1", "T2", "T3"), ArchiveLogic.refreshTargets(states.keys.toList()).map { it.submittedTaskNo })
    }
}
