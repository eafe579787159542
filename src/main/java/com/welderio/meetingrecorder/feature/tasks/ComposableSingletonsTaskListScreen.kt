package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTaskListScreen {
  /**
   * Same label as the next value, yet each is a separate lambda instance.
   */
  internal val `lambda$508836917`: @Composable RowScope.() -> Unit = { -> Text(text = "知道了") }

  internal val `lambda$-142930772`: @Composable RowScope.() -> Unit = { -> Text(text = "知道了") }
}
