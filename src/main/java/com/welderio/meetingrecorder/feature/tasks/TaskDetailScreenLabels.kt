package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a fixed RowScope content lambda showing one constant label. It is built once and
 * shared, so every use passes the same instance.
 */
internal object TaskDetailScreenLabels {
  internal val backLabel: @Composable RowScope.() -> Unit = { -> Text(text = "← 返回") }

  internal val collapseLabel: @Composable RowScope.() -> Unit = { -> Text(text = "收起") }

  internal val downloadMdLabel: @Composable RowScope.() -> Unit = { -> Text(text = "下载 MD") }

  internal val downloadWordLabel: @Composable RowScope.() -> Unit = { -> Text(text = "下载 Word") }

  internal val downloadPdfLabel: @Composable RowScope.() -> Unit = { -> Text(text = "下载 PDF") }

  internal val dismissMessagesLabel: @Composable RowScope.() -> Unit = { -> Text(text = "知道了") }
}
