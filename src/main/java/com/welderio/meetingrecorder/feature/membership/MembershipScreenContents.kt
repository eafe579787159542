package com.welderio.meetingrecorder.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.policy.WechatPayPolicy

// Card content: buyout statement in small, dimmed text.
internal val buyoutStatementCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        WechatPayPolicy.buyoutStatement(),
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.labelSmall,
    )
}

// TextButton content for the back button.
internal val backButtonContent: @Composable RowScope.() -> Unit = {
    Text("← 返回")
}
