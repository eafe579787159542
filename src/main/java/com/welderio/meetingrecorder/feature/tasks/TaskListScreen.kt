/*
 * Shows the user's transcription tasks as a Compose screen. It renders the view model's state as a
 * title, a scrollable row of status filter chips, error and info banners with retry buttons, then
 * a loading view, an empty view or a paged list of task cards, with an auto-refresh note. User
 * actions (filter, retry, resubmit, load more, open) go back to the view model or to onOpenTask.
 * Polling is started by onAppear and stopped by stopPolling when the screen leaves composition.
 * statusLabel and FILTERS map the server's status codes to the labels shown.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.design.statusColor
import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.models.TaskSummary
import com.welderio.meetingrecorder.core.network.AppContainer

/**
 * Holds no state of its own: every frame is drawn from viewModel.state, and onOpenTask receives
 * the tapped task's taskNo.
 */
@Composable
fun TaskListScreen(
    container: AppContainer,
    viewModel: TaskListViewModel,
    onOpenTask: (String) -> Unit
) {
    // collectAsState recomposes the screen each time the state flow emits a new value.
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so onAppear runs once when the screen enters composition, not on every
    // recomposition, and each call is paired with stopPolling when it leaves.
    DisposableEffect(Unit) {
        viewModel.onAppear()
        onDispose { viewModel.stopPolling() }
    }

    ScreenScaffold {
        Text(
            text = "任务",
            style = MaterialTheme.typography.titleLarge
        )
        FormGap()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is (filter value, label), and a chip is selected when it equals
            // statusFilter, so the null entry is selected exactly when no status filter is set.
            FILTERS.forEach { (filter, label) ->
                FilterChip(
                    selected = state.statusFilter == filter,
                    onClick = { viewModel.setFilter(filter) },
                    label = { Text(label) }
                )
            }
        }

        FormGap()

        // Error and info each get their own banner plus a retry that calls refresh, so if both are
        // set, two banners and two retry buttons show.
        state.errorText?.let { Components.ErrorBanner(it) }
        state.errorText?.let { TextButton(onClick = viewModel::refresh) { Text("重试") } }
        state.infoText?.let { Components.InfoBanner(it) }
        state.infoText?.let { TextButton(onClick = viewModel::refresh) { Text("重试") } }
        // Loading is checked first, so during a full load the list is hidden even if items from
        // the previous load are still in state.
        if (state.loading) {
            Components.LoadingView()
        } else if (state.items.isEmpty()) {
            Components.EmptyView("暂无任务；录一段音频并提交后即可在这里看到转写进度。")
        } else {
            LazyColumn {
                // Keying rows by taskNo keeps each row's identity when a refresh reorders or
                // replaces the list; LazyColumn requires these keys to be unique within the list.
                items(state.items, key = { it.taskNo }) { item ->
                    TaskRow(
                        task = item,
                        resubmitting = state.resubmittingTaskNo == item.taskNo,
                        resubmitBusy = state.resubmittingTaskNo != null,
                        onResubmit = { viewModel.resubmit(item.taskNo) },
                        onClick = { onOpenTask(item.taskNo) }
                    )
                }
                item {
                    // The end of the list is shown: ask for the next page, as the ledger screen
                    // does. Keyed on the list, not its size: a refresh that lands in the same
                    // frame as a page replaces it with the first page again, and the page is
                    // asked for once more. Not while an error shows, so a failed page is not asked
                    // for again at once; a successful refresh clears the error.
                    if (!state.loadingMore && state.items.size < state.total && state.errorText == null) {
                        LaunchedEffect(state.items) { viewModel.loadMore() }
                    }
                    Text(
                        text = "自动刷新中（每 ${viewModel.pollIntervalSeconds} 秒）· 最近刷新 ${state.lastRefreshText}",
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 0.dp, bottom = 8.dp)
                    )
                }
            }
        }
        // A shown list carries this line as its last item, so here it shows only without one.
        if (state.loading || state.items.isEmpty()) Text(
            text = "自动刷新中（每 ${viewModel.pollIntervalSeconds} 秒）· 最近刷新 ${state.lastRefreshText}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = 8.dp)
        )
    }
}

/**
 * Draws one task card: title and status badge, a meta line, progress while queued or running, and
 * the failure details with a resubmit button.
 */
@Composable
private fun TaskRow(
    task: TaskSummary,
    resubmitting: Boolean,
    resubmitBusy: Boolean,
    onResubmit: () -> Unit,
    onClick: () -> Unit
) {
    // The whole card opens the task, while the resubmit button inside it handles its own clicks.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(
                Modifier.clickable(onClick = onClick)
            )
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title's weight(1f) takes all width left over, keeping the badge at the row's end
            // however long the title is.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = task.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                // statusLabel falls back to the raw code, so an unknown status still shows a badge
                // with that code as text.
                Components.StatusBadge(statusLabel(task.status), statusColor(task.status))
            }

            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Builds "date · spoken duration", plus " · N 积分" only when the task succeeded and
                // has chargedPoints; for example, a succeeded task with 12 points gets " · 12 积分"
                // appended, while a failed task with points set shows none.
                Text(
                    text = DurationFormatter.localDateTime(task.createdAt) +
                        " · " + DurationFormatter.spoken(task.audioDurationMs) +
                        if (task.chargedPoints != null && task.status == "succeeded") {
                            " · ${task.chargedPoints} 积分"
                        } else "",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    modifier = Modifier.weight(1f)
                )

                // Progress is shown only for pending and running tasks, the same condition the bar
                // below uses, so the percentage and the bar always appear together.
                if (task.status == "running" || task.status == "pending") {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "进度 ${task.progress}%",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            if (task.status == "running" || task.status == "pending") {
                Spacer(modifier = Modifier.height(6.dp))
                // progress is a whole percent, so dividing by 100f gives the indicator's 0 to 1
                // fraction, e.g. 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { task.progress / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The error code line needs a non-null errorCode, but the resubmit button below
            // appears for every failed task, with or without a code.
            if (task.status == "failed" && task.errorCode != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "失败：${task.errorCode}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error
                )
            }

            if (task.status == "failed") {
                // resubmitBusy is true while any task is being resubmitted, so every failed row's
                // button is disabled until that one finishes, and only the row whose taskNo
                // matches shows the in-progress label.
                TextButton(
                    onClick = onResubmit,
                    modifier = Modifier.align(Alignment.End),
                    enabled = !resubmitBusy
                ) {
                    Text(if (resubmitting) "重新提交中…" else "重新提交")
                }
            }
        }
    }
}

/**
 * Maps the known status codes to the labels shown on badges; any other code is returned unchanged.
 */
fun statusLabel(status: String): String = when (status) {
    "awaiting_confirm" -> "待确认"
    "pending" -> "排队中"
    "running" -> "执行中"
    "succeeded" -> "已完成"
    "failed" -> "失败"
    "cancelled" -> "已取消"
    else -> status
}

/**
 * The list order is the chip order, and null comes first as the all-tasks filter that sends no
 * status.
 */
private val FILTERS = listOf(
    null to "全部",
    "awaiting_confirm" to "待确认",
    "pending" to "排队中",
    "running" to "执行中",
    "succeeded" to "已完成",
    "failed" to "失败",
    "cancelled" to "已取消"
)
