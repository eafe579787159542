/*
 * Builds the central recording panel from the shared RecordUiState and the app configuration: a
 * microphone indicator, a level waveform, an elapsed-time line with the duration limit, and the
 * file size against the configured maximum. It reads state.value during composition, so changes to
 * phase, level, elapsed time or size redraw the panel. The supplied ColumnScope is not used; a new
 * full-width, centered column is created instead.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.models.AppConfigData

// 视觉层：麦克风指示 + 实时音量波形 + 已录时长 + 文件大小。

internal class RecordInfoColumn(private val config: AppConfigData, private val state: State<RecordUiState>) :
    @Composable ((ColumnScope) -> kotlin.Unit) {
    @Composable
    override fun invoke(scope: ColumnScope) {
                Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 麦克风指示
                MicIndicator(recording = state.value.phase == RecordPhase.RECORDING)
                Spacer(Modifier.height(12.dp))
                // 实时音量波形：仅在录音中或暂停时显示
                if (state.value.phase == RecordPhase.RECORDING || state.value.phase == RecordPhase.PAUSED) {
                    // While paused the waveform stays visible but is marked inactive, because
                    // active is true only in the RECORDING phase.
                    LevelWaveform(
                        level = state.value.level,
                        active = state.value.phase == RecordPhase.RECORDING,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // 已录时长 + 上限提示
                val limitTip = DurationFormatter.limitSubtitle(state.value.elapsedMs, config.maxAudioDurationMinutes)
                Text(
                    limitTip,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // 文件大小
                val mb = state.value.fileSizeBytes / 1048576.0
                Text(
                    "文件大小：${"%.1f".format(mb)} MB / ${config.maxAudioSizeMb} MB",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
    }
}
