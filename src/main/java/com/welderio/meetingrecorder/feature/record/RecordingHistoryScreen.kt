/*
 * Shows recording history in two places: a full scrollable list screen and a home section that
 * shows the first three entries. Both read entries from RecordingHistoryViewModel's state flow and
 * reload when they enter composition. A tap on a row depends on its HistoryState: unsubmitted
 * entries go to an entry callback, and processing or submitted entries go to the task callback
 * only when they carry a task number. The home section also keeps submitted statuses fresh. It
 * refreshes at once, runs a ticker while it is shown, and refreshes again on every resume. Both
 * row kinds share the badge mapping and the date and duration subtitle.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.welderio.meetingrecorder.core.archive.ArchiveEntry
import com.welderio.meetingrecorder.core.archive.HistoryState
import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.design.statusColor
import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.network.AppContainer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full history screen: a back button, a header, then either a placeholder or a lazy list of
 * deletable rows built from the view model's current entries.
 */
@Composable
fun RecordingHistoryScreen(
    container: AppContainer,
    viewModel: RecordingHistoryViewModel,
    onSubmitEntry: (ArchiveEntry) -> Unit,
    onOpenTask: (String) -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState subscribes to the view model's flow, and the screen recomposes with each new
    // snapshot; `by` makes every read of state use the latest value.
    val state by viewModel.state.collectAsState()
    // The Unit key makes this run once each time the screen enters composition, not on
    // recomposition, so opening the screen always reloads the list.
    LaunchedEffect(Unit) { viewModel.reload() }

    ScreenScaffold {
        TextButton(onClick = onBack) { Text("返回") }
        Text("录音历史", style = MaterialTheme.typography.titleLarge)
        Text(
            "本机全部录音（含未提交转写）；文件保存在本机，不会被自动清理",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
        FormGap()

        // With no entries, the placeholder is shown and the early return leaves the scaffold
        // content, so the LazyColumn is never composed.
        if (state.entries.isEmpty()) {
            Components.EmptyView("还没有录音。去「录音」页录一段吧。")
            return@ScreenScaffold
        }

        LazyColumn {
            // Keying by id keeps each row tied to its entry across reloads and deletions. Ids must
            // be unique within the list, because LazyColumn rejects duplicate keys.
            items(state.entries, key = { it.id }) { entry ->
                HistoryRow(
                    entry = entry,
                    onClick = {
                        when (entry.historyState) {
                            HistoryState.UNSUBMITTED -> onSubmitEntry(entry)
                            // A null submittedTaskNo skips the let block, so tapping a processing
                            // or submitted entry without a task number does nothing.
                            HistoryState.PROCESSING, HistoryState.SUBMITTED ->
                                entry.submittedTaskNo?.let(onOpenTask)
                        }
                    },
                    onDelete = { viewModel.delete(entry) },
                )
            }
        }
    }
}

/**
 * One full-screen row. The whole card is tappable, and the trailing delete button handles its own
 * tap, so pressing it calls onDelete, not onClick.
 */
@Composable
internal fun HistoryRow(
    entry: ArchiveEntry,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable { onClick() },
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // removeSuffix strips only a trailing ".m4a": "standup.m4a" shows as "standup",
                // while "standup.wav" shows unchanged.
                Text(
                    entry.fileName.removeSuffix(".m4a"),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A new formatter is built on every recomposition, using the default locale
                    // and time zone. A recording created at 14:07 local time on March 5 shows
                    // "03-05 14:07 · " followed by the spoken duration.
                    Text(
                        "${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(entry.createdAtEpochMs))} · ${
                            DurationFormatter.spoken(entry.durationMs)
                        }",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // historyBadgeOf returns a Pair, which is destructured here into the badge
                    // text and its color.
                    val (label, color) = historyBadgeOf(entry.historyState)
                    Components.StatusBadge(label, color)
                }
            }
            TextButton(onClick = onDelete) { Text("删除") }
        }
    }
}

/** Entry-state badge shared by the home preview and this full history screen. */
@Composable
fun historyBadgeOf(state: HistoryState) = when (state) {
    // PROCESSING and SUBMITTED both use statusColor("succeeded"), so only their labels tell them
    // apart.
    HistoryState.UNSUBMITTED -> "未提交" to statusColor("awaiting_confirm")
    HistoryState.PROCESSING -> "处理中" to statusColor("succeeded")
    HistoryState.SUBMITTED -> "已提交" to statusColor("succeeded")
}

/**
 * Home 「录音历史」section: shows the latest three recordings with a "view all"
 * button leading to the full [RecordingHistoryScreen]. Tapping an unsubmitted row
 * opens the entry; tapping a submitted row opens its task.
 */
@Composable
fun HomeHistorySection(
    viewModel: RecordingHistoryViewModel,
    recordPhase: RecordPhase,
    onViewAll: () -> Unit,
    onOpenEntry: (ArchiveEntry) -> Unit,
    onOpenTask: (String) -> Unit,
) {
    // This collects the same view model state as the full screen, so a reload or delete from
    // either view shows up in both.
    val state by viewModel.state.collectAsState()

    // This runs once per entry into composition, and the three calls run in the order written
    // inside one coroutine: first the list load, then the status refresh, then the ticker.
    LaunchedEffect(Unit) {
        viewModel.reload()
        // Refresh submitted statuses right away, then keep polling while this section is shown.
        viewModel.refreshSubmittedStatuses()
        viewModel.startStatusTicker()
    }
    // The ticker started above is stopped when this section leaves composition, which keeps
    // polling tied to the section being on screen.
    DisposableEffect(Unit) { onDispose { viewModel.stopStatusTicker() } }
    // Refresh submitted statuses whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshSubmittedStatuses() }
    // Reload the list whenever the record phase changes.
    LaunchedEffect(recordPhase) { viewModel.reload() }

    // The header row holds the title and the view-all button, and under it comes either a hint or
    // up to three rows.
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "录音历史",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onViewAll) { Text("查看全部 >") }
        }
        if (state.entries.isEmpty()) {
            Text(
                "还没有录音；点上方按钮开始第一次录音，完成后会自动保存在这里",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        } else {
            // take(3) returns at most three entries in the order the state holds them, so a list
            // of two shows both, and an empty list is handled by the branch above.
            state.entries.take(3).forEach { entry ->
                HomeHistoryRow(
                    entry = entry,
                    onClick = {
                        // Unsubmitted entries open the entry; others open their task if known.
                        when (entry.historyState) {
                            HistoryState.UNSUBMITTED -> onOpenEntry(entry)
                            HistoryState.PROCESSING, HistoryState.SUBMITTED ->
                                entry.submittedTaskNo?.let(onOpenTask)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Compact home row. Unlike HistoryRow, it has no delete button, its title is cut to one line with
 * an ellipsis, and it may show a task link hint.
 */
@Composable
private fun HomeHistoryRow(entry: ArchiveEntry, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable { onClick() },
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    entry.fileName.removeSuffix(".m4a"),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(entry.createdAtEpochMs))} · ${
                            DurationFormatter.spoken(entry.durationMs)
                        }",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                    Spacer(Modifier.width(8.dp))
                    val (label, color) = historyBadgeOf(entry.historyState)
                    Components.StatusBadge(label, color)
                }
                // The hint appears whenever a task number exists, whatever the state. This matches
                // the tap handler, which navigates only when submittedTaskNo is non-null.
                if (entry.submittedTaskNo != null) {
                    Text(
                        "查看任务 →",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
