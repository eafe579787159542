/*
 * Shows a user's points ledger, with filter chips by entry type and a list that loads more pages
 * as the user scrolls. The screen reads PointsLedgerViewModel's state flow and sends it reload,
 * filter and load-more requests. A reload starts when the screen first appears and again from the
 * retry button. The list footer asks for the next page, shows a spinner, or marks the end.
 * LedgerRow maps each entry's type code to a label and colors its signed amount.
 */
package com.welderio.meetingrecorder.feature.profile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.format.DurationFormatter
import com.welderio.meetingrecorder.core.models.LedgerEntry

/** Ledger entry types and their labels; a null type means no filter. */
private val TYPE_FILTERS = listOf(
    null to "全部",
    "register_gift" to "注册赠送",
    "submit_reserve" to "提交预扣",
    "settle_add" to "结算少补",
    "settle_refund" to "结算多退",
    "task_refund" to "任务退分",
    "admin_adjust" to "管理员调整",
)

/**
 * Unknown type codes fall back to the raw code, so an entry typed "bonus_x" is shown as "bonus_x".
 * The null key of the 全部 entry never matches, because type is a non-null String.
 */
private fun typeLabel(type: String): String =
    TYPE_FILTERS.firstOrNull { it.first == type }?.second ?: type

@Composable
fun PointsLedgerScreen(
    viewModel: PointsLedgerViewModel,
    onBack: () -> Unit,
) {
    val uiState by viewModel.state.collectAsState()
    // Keyed on Unit, so reload runs once when the screen enters composition, not on every
    // recomposition. DisposableEffect requires an onDispose block, which here does nothing.
    DisposableEffect(Unit) {
        viewModel.reload()
        onDispose { }
    }

    ScreenScaffold {
        TextButton(onClick = onBack) { Text("返回") }
        Text("积分使用记录", style = MaterialTheme.typography.titleLarge)
        Text(
            "当前余额 ${uiState.balance} 积分（展示快照，以「我的」页实时余额为准）",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
        FormGap()

        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected when typeFilter equals its key, so 全部 is selected while the
            // filter is null. Tapping 全部 passes null to setFilter.
            TYPE_FILTERS.forEach { (typeOrNull, label) ->
                FilterChip(
                    selected = uiState.typeFilter == typeOrNull,
                    onClick = { viewModel.setFilter(typeOrNull) },
                    label = { Text(label) },
                )
            }
        }
        FormGap()

        // This sits outside the when below, so an error banner and its retry button can appear
        // above a list that already has items.
        uiState.errorText?.let { error ->
            Components.ErrorBanner(error)
            TextButton(onClick = viewModel::reload) { Text("重试") }
        }

        when {
            // Loading is checked first, so the spinner replaces the whole list during a load even
            // if earlier items exist. The empty view appears only once loading is false.
            uiState.loading -> Components.LoadingView()
            uiState.items.isEmpty() -> Components.EmptyView("暂无积分记录")
            else -> LazyColumn {
                // Rows are keyed by entry id, so rows keep their identity when pages are appended.
                // LazyColumn does not allow two items with the same key.
                items(uiState.items, key = { it.id }) { row -> LedgerRow(row) }
                item {
                    // The footer shows a spinner while a page loads. With 40 items and a total of
                    // 40 it shows the end-of-list text. Otherwise it requests another page.
                    if (uiState.loadingMore) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.height(24.dp))
                        }
                    } else if (uiState.items.size >= uiState.total && uiState.items.isNotEmpty()) {
                        Text(
                            "没有更多记录了",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    } else if (uiState.errorText == null) {
                        // The footer is only composed once it scrolls into view, so this asks for
                        // the next page then. Keying on the item count fires it once per page and
                        // again after each append. This branch is reached only while items are below
                        // total, no page is loading and no error shows, so a failed page waits for
                        // 重试 instead of being asked for again at once.
                        LaunchedEffect(uiState.items.size) { viewModel.loadMore() }
                    }
                }
            }
        }
    }
}

/** 收支正负色：正=绿、负=红、0=灰 */
@Composable
private fun LedgerRow(entry: LedgerEntry) {
    // Each entry is a card, with the label and subtitle on the left taking the free width and the
    // amount on the right.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    typeLabel(entry.type),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                )
                // The time always comes first. A task number is added as " · T123", and a remark
                // that is not blank goes on a new line. For example, a row might read "time ·
                // T123", then the remark on the next line.
                val subtitle = buildString {
                    append(DurationFormatter.localDateTime(entry.createdAt))
                    entry.taskNo?.let { append(" · $it") }
                    entry.remark?.takeIf { it.isNotBlank() }?.let { append("\n$it") }
                }
                Text(
                    subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Only positive amounts get an explicit "+", since a negative amount already prints
            // with its minus sign. So 50 shows as "+50" in green, -30 as "-30" in the error color,
            // and 0 as "0" in muted text.
            val (color, sign) = when {
                entry.amount > 0 -> AppSuccess to "+"
                entry.amount < 0 -> MaterialTheme.colorScheme.error to ""
                else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f) to ""
            }
            Text(
                "$sign${entry.amount}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = color,
            )
        }
    }
}

private val AppSuccess: Color
    @Composable get() = Color(0xFF248A3D)
