package com.welderio.meetingrecorder.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 各页面共用的小组件。 */
object Components {
    @Composable
    fun InfoBanner(message: String) = Banner(message, MaterialTheme.colorScheme.secondary)

    @Composable
    fun ErrorBanner(message: String) = Banner(message, MaterialTheme.colorScheme.error)

    @Composable
    private fun Banner(message: String, color: Color) {
        Text(
            text = message,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .background(color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                .padding(12.dp),
        )
    }

    @Composable
    fun LoadingView() {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    @Composable
    fun EmptyView(text: String) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
    }

    @Composable
    fun StatusBadge(label: String, color: Color) {
        Text(
            text = label,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .background(color.copy(alpha = 0.15f), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }

    @Composable
    fun LabeledRow(label: String, value: String, modifier: Modifier = Modifier) {
        Row(modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Text(value)
        }
    }

    @Composable
    fun PointsBadge(points: Int) = StatusBadge("$points 积分", MaterialTheme.colorScheme.primary)
}

/** 表单元素之间的标准间距。 */
@Composable
fun FormGap() = Spacer(Modifier.height(12.dp))

@Composable
fun PrimaryActionButton(text: String, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled && !loading, modifier = Modifier.fillMaxWidth()) {
        if (loading) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp), strokeWidth = 2.dp)
        Text(text)
    }
}

@Composable
fun SecondaryActionButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/** 页面外框：铺满、留白的纵向布局；需要滚动的页面自行处理。 */
@Composable
fun ScreenScaffold(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        content = content,
    )
}
