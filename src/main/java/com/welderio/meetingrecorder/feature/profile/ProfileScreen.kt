/*
 * Renders the profile page, driven by the state flow of ProfileViewModel. The page shows account,
 * membership, and a ledger link once the user record is loaded, and a loading view until then.
 * The nickname editor and the logout confirmation are dialogs drawn outside the scrolling column.
 * Which one shows depends on view-model state for editing and on a local flag for logout. User
 * actions go back to the view model through reload, startEdit, onDraftNickname, saveNickname, cancelEdit and
 * logout, and navigation goes out through the three callbacks.
 */
package com.welderio.meetingrecorder.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.policy.WechatPayPolicy

@Composable
fun ProfileScreen(
    container: AppContainer,
    viewModel: ProfileViewModel,
    onOpenLedger: () -> Unit,
    onOpenMembership: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // collectAsState re-reads the flow on each emission, so every field below recomposes from one
    // snapshot of state.
    val state by viewModel.state.collectAsState()
    // Kept with remember rather than rememberSaveable, so an open logout dialog closes again after
    // a configuration change recreates the screen.
    var logoutDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so reload runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.reload() }

    ScreenScaffold {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text("我的", style = MaterialTheme.typography.titleLarge)
            FormGap()

            val me = state.me
            // Until me is non-null only the loading view is drawn, so info and error banners,
            // refresh and logout are hidden while the first load is pending or if it never yields
            // a user.
            if (me != null) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text("账号", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp))
                        Text(me.user.nickname.ifBlank { "—" }, style = MaterialTheme.typography.titleMedium)
                        Text(me.user.phone)
                        Spacer(Modifier.height(6.dp))
                        Components.PointsBadge(me.points.balance)
                        // startEdit seeds the draft with the current nickname and sets
                        // state.editing, which opens the sheet.
                        TextButton(onClick = viewModel::startEdit) { Text("修改昵称") }
                    }
                }
                FormGap()
                // The whole card is the tap target for membership navigation, not just its text.
                Card(Modifier.fillMaxWidth().clickable(onClick = onOpenMembership)) {
                    Column(Modifier.padding(14.dp)) {
                        Text("会员", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp))
                        val membership = state.membership
                        // With no membership data the card still shows a placeholder, and it
                        // still navigates on tap.
                        if (membership != null) {
                            val vip = membership.vip
                            // Only active / grace count as a current level, as in the membership center.
                            val level = vip?.level?.takeIf { vip.status == "active" || vip.status == "grace" }
                            val expiresAtMs = WechatPayPolicy.isoToEpochMs(vip?.expiresAt)
                            val nowMs = System.currentTimeMillis()
                            Text(
                                WechatPayPolicy.membershipLine(vipLevel = level, expiresAtMs = expiresAtMs, nowMs = nowMs),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A null notice renders nothing. Long notices are cut to two lines
                            // with an ellipsis.
                            val notice = WechatPayPolicy.expiryNotice(vipLevel = level, expiresAtMs = expiresAtMs, nowMs = nowMs)
                            if (notice != null) {
                                Spacer(Modifier.height(4.dp))
                                Text(notice, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        } else {
                            Text("暂无会员信息", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                FormGap()
                Card(Modifier.fillMaxWidth().clickable(onClick = onOpenLedger)) {
                    Row(
                        Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("积分使用记录", style = MaterialTheme.typography.titleSmall)
                        Text("查看")
                    }
                }
                // Info and error banners can both appear at once, info first.
                val info = state.infoText
                if (info != null) {
                    FormGap()
                    Components.InfoBanner(info)
                }
                val err = state.errorText
                if (err != null) {
                    FormGap()
                    Components.ErrorBanner(err)
                }
                // The refresh button is offered only alongside a banner, so a plain loaded page
                // has no manual reload.
                if (state.infoText != null || state.errorText != null) {
                    TextButton(onClick = viewModel::reload) { Text("刷新") }
                }
                FormGap()
                // Only opens the confirmation dialog. Nothing is revoked until the user confirms
                // there.
                SecondaryActionButtonWrap(text = "登出", onClick = { logoutDialog = true })
            } else {
                Components.LoadingView()
            }
        }
    }

    // Drawn after the scaffold, so the dialog sits over the page. The same errorText also still
    // feeds the page banner behind it.
    if (state.editing) {
        NicknameSheet(
            draft = state.draftNickname,
            saving = state.saving,
            errorText = state.errorText,
            onChange = viewModel::onDraftNickname,
            onSave = viewModel::saveNickname,
            onDismiss = viewModel::cancelEdit,
        )
    }

    if (logoutDialog) {
        AlertDialog(
            onDismissRequest = { logoutDialog = false },
            title = { Text("登出") },
            text = { Text("将撤销服务端 Session；本地会清理凭证。") },
            confirmButton = {
                TextButton(onClick = {
                    logoutDialog = false
                    viewModel.logout(onLoggedOut)
                }) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { logoutDialog = false }) { Text("取消") }
            },
        )
    }
}

@Composable
private fun SecondaryActionButtonWrap(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // Uses the error colour to set logout apart from the neutral actions above it.
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
fun NicknameSheet(
    draft: String,
    saving: Boolean,
    errorText: String?,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds no state of its own. Every keystroke goes out through onChange, and the text field
    // shows whatever draft the caller passes back.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改昵称") },
        text = {
            Column {
                OutlinedTextField(
                    value = draft,
                    onValueChange = onChange,
                    label = { Text("昵称") },
                    supportingText = { Text("${draft.length}") },
                    singleLine = true,
                )
                // The error line takes space only when errorText is non-null.
                errorText?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        confirmButton = {
            PrimaryActionButtonInline(text = "保存", loading = saving, onClick = onSave)
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

@Composable
private fun PrimaryActionButtonInline(text: String, loading: Boolean, onClick: () -> Unit) {
    // Disabled while saving, so repeated taps cannot start a second save before the first one
    // finishes.
    TextButton(onClick = onClick, enabled = !loading) {
        Text(if (loading) "保存中…" else text)
    }
}
