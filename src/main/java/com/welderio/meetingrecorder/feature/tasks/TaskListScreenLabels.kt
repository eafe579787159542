/*
 * Holds two row-scoped composable labels that render the same dismiss text for error and info
 * messages.
 */
package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TaskListScreenLabels {
  /**
   * The RowScope receiver lets this lambda fill a row-scoped content slot, such as a Material3
   * button's content.
   */
  internal val dismissErrorLabel: @Composable RowScope.() -> Unit = { -> Text(text = "知道了") }

  internal val dismissInfoLabel: @Composable RowScope.() -> Unit = { -> Text(text = "知道了") }
}
