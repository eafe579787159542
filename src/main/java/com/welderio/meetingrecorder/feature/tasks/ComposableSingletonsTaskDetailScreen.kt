package com.welderio.meetingrecorder.feature.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is a fixed RowScope content lambda showing one constant label. It is built once and
 * shared, so every use passes the same instance.
 */
internal object ComposableSingletonsTaskDetailScreen {
  internal val `lambda$1591333074`: @Composable RowScope.() -> Unit = { -> Text(text = "← 返回") }

  internal val `lambda$1559419087`: @Composable RowScope.() -> Unit = { -> Text(text = "收起") }

  internal val `lambda$-1553757409`: @Composable RowScope.() -> Unit = { -> Text(text = "下载 MD") }

  internal val `lambda$226188071`: @Composable RowScope.() -> Unit = { -> Text(text = "下载 Word") }

  internal val `lambda$980212360`: @Composable RowScope.() -> Unit = { -> Text(text = "下载 PDF") }

  internal val `lambda$860909599`: @Composable RowScope.() -> Unit = { -> Text(text = "知道了") }
}
