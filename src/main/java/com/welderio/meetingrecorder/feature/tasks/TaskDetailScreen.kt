/*
 * Shows one task's detail by reading a state object from TaskDetailViewModel and forwarding every
 * user action back to that view model. One effect starts the view model's work when the screen
 * appears and stops polling when it leaves. A second effect restarts the cancel-window countdown
 * whenever the task's deadline data changes. The body shows a loading view until a task is
 * present. After that, the task's status string decides which block appears: cancel for
 * awaiting_confirm, pending and running, resubmit for failed, and result files for succeeded. A
 * Markdown preview card is added below these when the state asks for it.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.design.statusColor
import com.welderio.meetingrecorder.core.network.AppContainer

@Composable
fun TaskDetailScreen(
    container: AppContainer,
    taskNo: String,
    viewModel: TaskDetailViewModel,
    onBack: () -> Unit,
) {
    // The no-argument collectAsState works on a StateFlow, so every new state value recomposes
    // this screen.
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so onAppear runs once when the screen enters composition and stopPolling runs
    // once when it leaves; recompositions do not repeat either call.
    DisposableEffect(Unit) {
        viewModel.onAppear()
        onDispose { viewModel.stopPolling() }
    }

    // 60 秒取消窗口倒计时
    val task = state.task
    // Each time polling changes the deadline or the window flag, Compose cancels the running
    // effect and calls startCountdown again. While the task is still null, both keys are null, so
    // the first call happens on that null pair.
    LaunchedEffect(task?.cancelDeadlineAt, task?.withinCancelWindow) {
        viewModel.startCountdown()
    }

    ScreenScaffold {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            TextButton(onClick = onBack) { Text("返回") }

            // The local val lets the null check below smart-cast t to non-null for the rest of the
            // Column.
            val t = state.task
            if (t == null) {
                state.errorText?.let { Components.ErrorBanner(it) }
                Components.LoadingView()
                // Leaving the Column lambda here hides every section below. Only any error banner
                // and the loading view show until the first task arrives.
                return@Column
            }

            // 标题 + 状态
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = t.title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // statusLabel and statusColor both take the raw status string, so the badge text
                // and the badge colour stay in step.
                Components.StatusBadge(statusLabel(t.status), statusColor(t.status))
            }
            FormGap()

            // 基本信息
            Card(modifier = Modifier.fillMaxWidth()) {
                TaskInfoCardContent(t)
            }

            // 60 秒取消窗口提示
            if (t.withinCancelWindow && t.status in setOf("pending", "running")) {
                FormGap()
                Components.InfoBanner(
                    "确认后 60 秒取消窗口内：现在取消可立即全额退分（剩余 ${state.cancelCountdownSec.coerceAtLeast(0)} 秒）"
                )
            }

            // 消息：错误 / 信息
            state.errorText?.let { FormGap(); Components.ErrorBanner(it) }
            state.infoText?.let { FormGap(); Components.InfoBanner(it) }
            state.downloadMessage?.let { FormGap(); Components.InfoBanner(it) }
            // The reload button appears whenever at least one of the three messages is set, not
            // only on errors.
            if (state.errorText != null || state.infoText != null || state.downloadMessage != null) {
                TextButton(onClick = viewModel::refresh) { Text("重新加载") }
            }

            // 取消按钮（仅可取消状态）
            if (t.status in setOf("awaiting_confirm", "pending", "running")) {
                FormGap()
                // Turning the button off while cancelling blocks a second cancel request until the
                // view model clears the flag. The label switches at the same time.
                OutlinedButton(
                    onClick = { viewModel.cancel() },
                    enabled = !state.cancelling,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (state.cancelling) "取消中…" else "取消并退分")
                }
            }

            // 重新提交按钮（仅 failed）
            if (t.status == "failed") {
                FormGap()
                // Same guard as cancel: resubmitting turns the button off and changes its text
                // until the flag drops.
                Button(
                    onClick = { viewModel.resubmit() },
                    enabled = !state.resubmitting,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (state.resubmitting) "提交中…" else "重新提交")
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "重新提交不会再次扣除积分；任务将重新进入排队处理。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }

            // 成功后结果文件与下载
            if (t.status == "succeeded") {
                FormGap()
                Text("结果文件", style = MaterialTheme.typography.titleMedium)
                FormGap()
                // Only the first file of each kind counts, so a second md or pdf entry is ignored
                // by every button below.
                val md = state.files.firstOrNull { it.kind == "md" }
                val pdf = state.files.firstOrNull { it.kind == "pdf" }
                // When neither kind is present, all download controls are replaced by the empty
                // view.
                if (md == null && pdf == null) {
                    Components.EmptyView("结果文件尚未就绪，稍后自动刷新")
                } else {
                    // Preview needs the md entry only. The text itself comes later through
                    // loadMarkdown into state.markdown.
                    Button(
                        onClick = { viewModel.loadMarkdown() },
                        enabled = md != null,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("预览 Markdown") }
                    FormGap()
                    // 下载 MD / 下载 PDF / 导出 Word（横向等分）
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Each download passes its kind string, which matches the kind values used
                        // to find md and pdf above.
                        OutlinedButton(
                            onClick = { viewModel.download("md") },
                            enabled = md != null,
                            modifier = Modifier.weight(1f),
                        ) { Text("下载 MD") }
                        OutlinedButton(
                            onClick = { viewModel.download("pdf") },
                            enabled = pdf != null,
                            modifier = Modifier.weight(1f),
                        ) { Text("下载 PDF") }
                        // The Word export depends only on the Markdown file, so it stays enabled
                        // when the PDF is missing.
                        OutlinedButton(
                            onClick = { viewModel.downloadWord() },
                            enabled = md != null,
                            modifier = Modifier.weight(1f),
                        ) { Text("导出 Word") }
                    }
                    // The hint covers only the md-without-pdf case. A pdf without md gets no
                    // banner, even though the preview, MD and Word buttons are all off.
                    if (md != null && pdf == null) {
                        FormGap()
                        Components.InfoBanner("PDF 暂不可用，可下载 Markdown")
                    }
                }
            }

            // Markdown 预览
            if (state.previewVisible && state.markdown != null) {
                FormGap()
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Markdown 预览", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                            // Collapsing goes through the view model, so the previewVisible value
                            // in state is what hides the card.
                            TextButton(onClick = { viewModel.closePreview() }) { Text("收起") }
                        }
                        Spacer(Modifier.height(8.dp))
                        MarkdownView(markdown = state.markdown.orEmpty())
                    }
                }
            }
        }
    }
}
