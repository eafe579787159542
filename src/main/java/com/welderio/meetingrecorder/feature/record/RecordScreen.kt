/*
 * Shows the recording screen from the view model's state, and the state's phase decides which
 * controls appear: start, pause or resume and stop, saving, submit, uploading, awaiting
 * confirmation, or submitted. Starting a recording first asks for runtime permissions, and the
 * callback calls start only when microphone access was granted. When the phase is awaiting
 * confirmation and submit data is present, a bottom sheet that cannot be swiped away shows the
 * points charge and sends confirm or cancel back to the view model. Two canvas helpers draw a
 * microphone indicator and a volume waveform whose bar heights come from WaveformGeometry.
 */
package com.welderio.meetingrecorder.feature.record

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welderio.meetingrecorder.core.design.Components.ErrorBanner
import com.welderio.meetingrecorder.core.design.Components.InfoBanner
import com.welderio.meetingrecorder.core.design.Components.LabeledRow
import com.welderio.meetingrecorder.core.design.Components.LoadingView
import com.welderio.meetingrecorder.core.design.Components.PointsBadge
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.PrimaryActionButton
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.design.SecondaryActionButton
import com.welderio.meetingrecorder.core.design.WaveformGeometry
import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.models.SubmitTaskData
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.recorder.RecordingLimits

/** 录音页。 */
@Composable
fun RecordScreen(
    container: AppContainer,
    viewModel: RecordViewModel,
    onGoTasks: () -> Unit,
    historyViewModel: RecordingHistoryViewModel,
    onViewAllHistory: () -> Unit,
    onOpenTask: (String) -> Unit
) {
    // The State object is kept as well as the delegated value `s` because RecordInfoColumn and
    // PauseResumeLabel take the State itself. They can then read the latest value when they run.
    val state = viewModel.state.collectAsState()
    val s by state
    val appConfig = container.appConfig
    // Only the RECORD_AUDIO entry of the result map is checked. A denied notification or storage
    // permission does not block start. A denied microphone permission does nothing here: no start
    // call and no error text.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // 说明：录音权限授予后立刻 start。
        if (result[Manifest.permission.RECORD_AUDIO] == true) viewModel.start()
        // 通知/存储仅做兜底请求，不阻塞录音。
    }
    ScreenScaffold {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            val phase = s.phase
            Text("录音", style = MaterialTheme.typography.titleLarge)
            FormGap()
            // RecordInfoColumn returns something that is invoked with the Card's column scope as
            // receiver, so its content is laid out inside the card.
            Card(modifier = Modifier.fillMaxWidth()) { RecordInfoColumn(appConfig, state)(this) }
            s.hint?.let {
                FormGap()
                InfoBanner(it)
            }
            s.errorText?.let { err ->
                FormGap()
                ErrorBanner(err)
                // A dismiss button (知道了) is offered with every error text, whatever the phase.
                TextButton(onClick = { viewModel.clearError() }) { RecordScreenLabels.dismissErrorLabel(this) }
            }
            FormGap()
            // The array depends on API level. On API 33+ it holds RECORD_AUDIO and
            // POST_NOTIFICATIONS. On API 28 it holds RECORD_AUDIO and both storage permissions. On
            // API 29 to 32 it holds RECORD_AUDIO alone.
            val startPermission: () -> Unit = {
                // 说明：通知权限仅 Android 13+ 需要；存储权限仅 API 29 以下需要。
                val need = mutableListOf(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    need += Manifest.permission.POST_NOTIFICATIONS
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    need += Manifest.permission.WRITE_EXTERNAL_STORAGE
                    need += Manifest.permission.READ_EXTERNAL_STORAGE
                }
                launcher.launch(need.toTypedArray())
            }
            when (phase) {
                RecordPhase.IDLE -> {
                    // 说明：remember 保证回调引用稳定。
                    val onStart = remember(launcher) { { startPermission() } }
                    PrimaryActionButton("开始录音", onClick = onStart)
                }

                RecordPhase.RECORDING, RecordPhase.PAUSED -> {
                    // 说明：暂停/继续按钮与停止按钮同行。
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // One button serves both phases. It reads s.phase at click time, and from
                        // PAUSED it resumes through start(), the same call the permission callback
                        // uses.
                        Button(
                            onClick = { if (s.phase == RecordPhase.RECORDING) viewModel.pause() else viewModel.start() },
                            modifier = Modifier.weight(1f)
                        ) { PauseResumeLabel(state)(this) }
                        Button(
                            onClick = { viewModel.stop() },
                            modifier = Modifier.weight(1f)
                        ) { RecordScreenLabels.doneLabel(this) }
                    }
                    FormGap()
                    SecondaryActionButton("放弃本次录音",
                        onClick = { viewModel.discard() })
                }

                // No buttons are offered while archiving, so the user cannot act until the view
                // model moves the phase on.
                RecordPhase.ARCHIVING -> {
                    LoadingView()
                    Text("正在保存录音到本机…", modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall)
                }

                RecordPhase.READY -> {
                    // Both the banner wording and the disabled flag below use isDurationTooShort.
                    // A too-short recording therefore gets the cannot-submit text and a disabled
                    // button. The too-long check against appConfig.maxAudioDurationMinutes affects
                    // only the button.
                    val dur = s.lastDurationMs
                    InfoBanner(
                        "录音已保存到本地历史（${DurationFormatter.spoken(dur)}）。" +
                            if (RecordingLimits.isDurationTooShort(dur)) "不足 1 分钟，无法提交转写。"
                            else "可提交转写，或稍后从「录音历史」提交。"
                    )
                    FormGap()
                    val disabled = RecordingLimits.isDurationTooShort(dur) ||
                        RecordingLimits.isDurationTooLong(dur, appConfig.maxAudioDurationMinutes)
                    // Clicking calls loadEstimate and then submit, in that order. Keyed on
                    // viewModel so the lambda stays the same across recompositions.
                    val onSubmit = remember(viewModel) {
                        { viewModel.loadEstimate(); viewModel.submit() }
                    }
                    PrimaryActionButton(
                        "提交转会议记录", !disabled, onClick = onSubmit
                    )
                    FormGap()
                    SecondaryActionButton(
                        "重新录制（放弃本次）",
                        onClick = { viewModel.discard() }
                    )
                    FormGap()
                    // The estimate card appears only once the state holds a non-null estimate.
                    // Until then nothing is drawn below the two buttons.
                    s.estimate?.let { est ->
                        Card(Modifier.fillMaxWidth()) { EstimateCardContent(est)(this) }
                    }
                }

                RecordPhase.SUBMITTING -> {
                    // 说明：上传中给耐心提示
                    LoadingView()
                    Text(
                        "上传中（200MB 长录音可能需要数分钟，可保持页面或切后台）",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // This branch draws nothing inside the column. The confirmation sheet is composed
                // after ScreenScaffold, at the bottom of RecordScreen.
                RecordPhase.CONFIRM_AWAITING -> {
                    // 等待确认：确认单在页面外层弹出
                }

                RecordPhase.SUBMITTED -> {
                    InfoBanner("提交成功，任务已进入队列。")
                    FormGap()
                    PrimaryActionButton("查看任务进度", onClick = onGoTasks)
                    FormGap()
                    SecondaryActionButton("开始新录音",
                        onClick = { viewModel.resetForNext() })
                }
            }
            FormGap()
            // The history section is shown in every phase and receives the current phase. Picking
            // an entry passes its id to loadArchived on the recording view model.
            HomeHistorySection(
                historyViewModel,
                s.phase,
                onViewAllHistory,
                { viewModel.loadArchived(it.id) },
                onOpenTask
            )
        }
    }
    // The sheet needs both the phase and non-null submitData, so it leaves composition as soon as
    // either changes, for example after confirm or cancelAwaitingTask updates the state.
    if (s.phase == RecordPhase.CONFIRM_AWAITING && s.submitData != null) {
        ConfirmSheet(
            data = s.submitData!!,
            errorText = s.confirmErrorText,
            onConfirm = { viewModel.confirm() },
            onCancelTask = { viewModel.cancelAwaitingTask() }
        )
    }
}

/**
 * 确认扣分 sheet。展示点数预估 + 预扣点数 + 确认后余额 + 取消窗口；
 * 确认与取消任务由调用方处理。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfirmSheet(
    data: SubmitTaskData,
    errorText: String?,
    onConfirm: () -> Unit,
    onCancelTask: () -> Unit
) {
    // confirmValueChange rejects every transition to Hidden. A swipe down or a tap outside
    // therefore cannot close the sheet.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = false,
        // 说明：禁止滑动关闭，只能通过显式按钮退出
        confirmValueChange = { it != SheetValue.Hidden }
    )
    // The dismiss request is an empty remembered lambda, so back presses and outside taps are
    // ignored. The sheet is closed only by the parent removing it.
    val onDismiss = remember { { } }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("确认扣分", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            val est = data.pointsEstimate
            LabeledRow("任务", data.task.title)
            LabeledRow("时长", DurationFormatter.spoken(data.task.audioDurationMs))
            // The estimated character count and rate rows appear only when pointsEstimate is
            // non-null. The reserve and balance rows are always shown.
            if (est != null) {
                LabeledRow("预估转写字数", "${est.estimatedChars} 字")
                LabeledRow("费率", "${est.pointsRate} 积分 / 1000 字（最低 ${est.minChargePoints} 积分）")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the labeled row take the remaining width, so the points badge
                // sits at the row's end.
                LabeledRow("本次预扣", "${data.points.reservePoints} 积分", modifier = Modifier.weight(1f))
                PointsBadge(data.points.reservePoints)
            }
            LabeledRow("确认后余额", "${data.points.balanceAfter} 积分")
            // 说明：有取消窗口时才展示（窗口内取消可全额退分）
            data.cancelWindowSeconds?.let { sec ->
                LabeledRow("取消窗口", "确认后 $sec 秒内取消可全额退分")
            }
            if (errorText != null) {
                Spacer(Modifier.height(8.dp)); ErrorBanner(errorText)
            }
            Spacer(Modifier.height(16.dp))
            Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                RecordScreenLabels.confirmAndTranscribeLabel(this)
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onCancelTask, modifier = Modifier.fillMaxWidth().height(44.dp)) {
                RecordScreenLabels.cancelTaskLabel(this)
            }
        }
    }
}

/**
 * While recording, two rings are drawn behind the main disc on a 96dp canvas. The outer ring has a
 * 48dp radius and the inner ring about 36.9dp (96 / 2.6 / 2). The 64dp disc has a 32dp radius and
 * its white centre dot about 12.3dp (64 / 5.2). When not recording, only the disc and dot are
 * drawn, in the other colour.
 */
@Composable
internal fun MicIndicator(recording: Boolean) {
    // 说明：用 Canvas 画脉冲环 + 圆
    Box(contentAlignment = Alignment.Center) {
        if (recording) {
            Canvas(Modifier.size(96.dp)) {
                drawCircle(color = Color(0x33D0342C), radius = size.minDimension / 2)
                drawCircle(color = Color(0x55D0342C), radius = size.minDimension / 2.6f)
            }
        }
        Canvas(Modifier.size(64.dp)) {
            drawCircle(color = if (recording) Color(0xFFD0342C) else Color(0xFFA66100),
                radius = size.minDimension / 2)
            drawCircle(color = Color.White, radius = size.minDimension / 5.2f,
                center = center)
        }
    }
}

/**
 * 录音页声纹：32 根竖条随归一化音量起伏，条高见 [WaveformGeometry]。
 * 无障碍：contentDescription 报百分比（读屏用户不能只靠波形高度）。
 * @param level 归一化音量 0..1
 * @param active 为 true 时用主色绘制，否则用 outline 色
 */
@Composable
internal fun LevelWaveform(level: Float, active: Boolean, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    // 说明：非 active 时用 outline 色，与 active 拉开对比
    val flatColor = MaterialTheme.colorScheme.outline
    Canvas(
        modifier
            .fillMaxWidth()
            .height(60.dp)
            .semantics {
                // The level is clamped before it is spoken, so 0.734 reads as 73% and 1.4 reads as
                // 100%. toInt truncates rather than rounds.
                contentDescription =
                    "实时音量 ${(level.coerceIn(0f, 1f) * 100).toInt()}%"
            }
    ) {
        val barW = 3.dp.toPx()
        val gap = 4.dp.toPx()
        // 说明：32 根竖条总宽度居中
        val totalW = WaveformGeometry.BAR_COUNT * barW + (WaveformGeometry.BAR_COUNT - 1) * gap
        // Half the spare width becomes the left margin, which centres the row. On a canvas
        // narrower than totalW, x goes negative and the bars overflow equally on both sides.
        var x = (size.width - totalW) / 2f
        val color = if (active) primary else flatColor
        // barHeights returns values in dp, which are converted to pixels one bar at a time. Each
        // bar is centred vertically in the 60dp canvas.
        val heights = WaveformGeometry.barHeights(level, active)
        heights.forEach { h ->
            val barH = h.dp.toPx()
            val y = (size.height - barH) / 2f
            drawRoundRect(
                color = color,
                topLeft = androidx.compose.ui.geometry.Offset(x, y),
                size = androidx.compose.ui.geometry.Size(barW, barH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW / 2f, barW / 2f)
            )
            // Each step moves the next bar one bar width plus one gap to the right, matching the
            // layout used for totalW.
            x += barW + gap
        }
    }
}
