/*
 * Lays out a task's details as labeled rows in a padded column, formatting timestamps and the
 * audio duration through DurationFormatter. Rows for the nullable fields appear only when a value
 * is present.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.models.TaskDetail

@Composable
internal fun TaskInfoCardContent(task: TaskDetail) {
    Column(modifier = Modifier.padding(14.dp)) {
        Components.LabeledRow("任务号", task.taskNo)
        Components.LabeledRow("创建时间", DurationFormatter.localDateTime(task.createdAt))
        Components.LabeledRow("录音时长", DurationFormatter.spoken(task.audioDurationMs))
        // Progress shows only when it is above zero and the status is not exactly "succeeded";
        // progress 40 with a null stage renders as "40% " with a trailing space.
        if (task.progress > 0 && task.status != "succeeded") {
            Components.LabeledRow("进度", "${task.progress}% ${task.stage ?: ""}")
        }
        task.transcriptChars?.let { Components.LabeledRow("转写字数", "$it 字") }
        task.chargedPoints?.let { Components.LabeledRow("实际扣分", "$it 积分") }
        // A null or zero refund omits the row, so only positive amounts are shown.
        task.refundedPoints?.takeIf { it > 0 }?.let { Components.LabeledRow("已退分", "$it 积分") }
        task.finishedAt?.let { Components.LabeledRow("完成时间", DurationFormatter.localDateTime(it)) }
        task.errorMessage?.let { Components.LabeledRow("失败原因", it) }
    }
}
