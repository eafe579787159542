/*
 * Supplies the history screen's button contents as shared composable RowScope lambdas, each
 * drawing a single Text.
 */
package com.welderio.meetingrecorder.feature.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RecordingHistoryScreenLabels {
  internal val deleteLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("删除") }

  /**
   * The arrow glyph is part of the string, so no separate icon is drawn.
   */
  internal val backLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("← 返回") }

  internal val viewAllLabel: @Composable RowScope.() -> Unit =
      @Composable { Text("查看全部 →") }
}
