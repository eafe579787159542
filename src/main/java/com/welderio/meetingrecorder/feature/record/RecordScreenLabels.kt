/*
 * Holds fixed button contents for the record screen. Each is a composable RowScope lambda, the
 * slot type Material3 buttons take. Because each is a val, one lambda instance is reused
 * everywhere.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RecordScreenLabels {
  /**
   * The text promises cancelling without any point deduction.
   */
  internal val cancelTaskLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("取消任务（不扣分）") }

  internal val doneLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("完成") }

  internal val dismissErrorLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("知道了") }

  internal val confirmAndTranscribeLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("确认扣分并开始转写") }
}
