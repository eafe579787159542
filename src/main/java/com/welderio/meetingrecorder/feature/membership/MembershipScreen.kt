/*
 * Renders the membership center as one scrolling Compose page driven by MembershipViewModel's
 * state flow: a status card built from membership.vip and membership.wechat, an optional not-open
 * banner, then one purchase card per product, an explanation card and feedback banners. On first
 * composition it calls reload(). Each purchase button calls buy(level), and a retry button calls
 * reload() again only when the phase is FAILED and no membership has loaded. WechatPayPolicy
 * supplies the level names, prices and expiry strings, while this file picks which to show from
 * the vip status, the phase and the wechatPayEnabled flag.
 */
package com.welderio.meetingrecorder.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welderio.meetingrecorder.core.design.Components
import com.welderio.meetingrecorder.core.design.FormGap
import com.welderio.meetingrecorder.core.design.PrimaryActionButton
import com.welderio.meetingrecorder.core.design.ScreenScaffold
import com.welderio.meetingrecorder.core.models.ProductInfo
import com.welderio.meetingrecorder.core.models.WechatEntitlementInfo
import com.welderio.meetingrecorder.core.policy.WechatPayPolicy

/**
 * 会员中心页：当前会员身份、微信支付购买档位、权益说明与支付反馈。
 */
@Composable
fun MembershipScreen(viewModel: MembershipViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the whole page on every new state emission, so all branches below
    // read one consistent snapshot.
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, the effect runs reload once when the screen enters composition, not on each
    // recomposition; leaving and re-entering the screen runs it again.
    LaunchedEffect(Unit) { viewModel.reload() }
    // The page is taller than a phone screen, and the feedback banners sit at its end: it scrolls.
    ScreenScaffold { Column(Modifier.verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack, contentPadding = PaddingValues(0.dp)) { Text("‹ 返回") }
        Text("会员中心", style = MaterialTheme.typography.titleLarge)
        FormGap()

        // The clock is read once per composition, so membershipLine, expiryNotice and renewHint
        // all compare against the same instant.
        val nowMs = System.currentTimeMillis()
        // 当前会员身份
        val m = state.membership
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                // m and vip are null before membership loads or after a failed load; the safe
                // calls below let the card still render, passing a null level and null expiry.
                val vip = m?.vip
                // 仅 active / grace 状态视为有效会员档位
                val activeLevel = vip?.level?.takeIf {
                    vip.status == "active" || vip.status == "grace"
                }
                val expiresAtMs = WechatPayPolicy.isoToEpochMs(vip?.expiresAt)
                Text(
                    WechatPayPolicy.membershipLine(
                        vipLevel = activeLevel,
                        expiresAtMs = expiresAtMs,
                        nowMs = nowMs,
                    ),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // 权益来源：wechat 为微信买断，其余视为 App Store 订阅；无来源时不渲染本行。
                vip?.source?.let { src ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "权益来源：" + (if (src == "wechat") "微信买断" else "App Store 订阅"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                // The spacer and the highlighted notice appear only when expiryNotice returns a
                // non-null string.
                WechatPayPolicy.expiryNotice(
                    vipLevel = activeLevel,
                    expiresAtMs = expiresAtMs,
                    nowMs = nowMs,
                )?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary)
                }
                // For example, with nowMs 1000 and expiresAtMs 500 renewHint receives null, while
                // with expiresAtMs 2000 it receives 2000.
                Spacer(Modifier.height(6.dp))
                // 续费提示只在尚未到期时带上到期时间
                Text(
                    WechatPayPolicy.renewHint(expiresAtMs?.takeIf { nowMs < it }),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
                // 微信买断权益：有效期 / 已赠积分
                m?.wechat?.let { w ->
                    Spacer(Modifier.height(6.dp))
                    WechatEntitlementLine(w)
                }
            }
        }
        FormGap()

        // 微信支付未开放时给出说明
        if (m?.wechatPayEnabled == false) {
            // Only an explicit false shows this banner; a null membership, before loading, shows
            // nothing here.
            Components.InfoBanner(WechatPayPolicy.notOpenText())
            FormGap()
        }

        // LOADING replaces the tier cards, explanation and feedback with a spinner; every other
        // phase, POLLING and FAILED included, renders them.
        when (state.phase) {
            MembershipPhase.LOADING -> Components.LoadingView()
            else -> {
                // The empty message needs loaded membership, so a failed load with no data shows
                // the retry button instead of this text.
                if (state.productCards.isEmpty() && m != null) {
                    Components.EmptyView("会员档位加载为空，请稍后刷新")
                }
                // Each card is clickable per state.canBuy, and only the card whose level equals
                // busyLevel shows the busy label and spinner; wechatPayEnabled is true only when
                // the flag is explicitly true.
                state.productCards.forEach { product ->
                    TierCard(
                        product = product,
                        enabled = state.canBuy(product.level),
                        busy = state.busyLevel == product.level,
                        wechatPayEnabled = m?.wechatPayEnabled == true,
                        onBuy = { viewModel.buy(product.level) },
                    )
                    FormGap()
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            "微信买断权益说明",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "会员专属功能尊享 + 会员身份徽章（见会员中心）；权益期内每自然月 1 日自动赠送积分（30天版 50分/次 · 60天版 100分/次）",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "微信买断、App Store 会员订阅、积分权益、会员码权益，四种收益方式不能同时生效，系统会使用到期时间更长的一种权益。",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // 反馈（成功 / 处理中 / 错误）
                state.errCodeFeedback?.let { FormGap(); Components.InfoBanner(it) }
                state.processingText?.let { FormGap(); Components.InfoBanner(it) }
                state.successText?.let { FormGap(); Components.InfoBanner(it) }
                // Feedback banners stack in this fixed order, and several show together when the
                // state holds more than one; only errorText uses the error style.
                state.errorText?.let { FormGap(); Components.ErrorBanner(it) }

                // The polling line sits under the feedback banners and is centered by the Row.
                if (state.phase == MembershipPhase.POLLING) {
                    FormGap()
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center) {
                        Text("正在查询支付结果…", style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                    }
                }

                // A failure after membership has loaded keeps the page content and shows no retry
                // button; reload is passed as a method reference.
                if (state.phase == MembershipPhase.FAILED && m == null) {
                    FormGap()
                    PrimaryActionButton("重新加载", enabled = true, loading = false, onClick = viewModel::reload)
                }
            }
        }
    } }
}

/** 微信买断权益行：档位、到期日与已赠积分。 */
@Composable
private fun WechatEntitlementLine(info: WechatEntitlementInfo) {
    // The expiry goes through isoToEpochMs and then expiryDateText, the same conversion the status
    // card uses for vip.expiresAt.
    Text(
        "微信买断权益：${WechatPayPolicy.levelName(info.level)} · " +
            "${WechatPayPolicy.expiryDateText(WechatPayPolicy.isoToEpochMs(info.expiresAt))} 到期 · 已赠 ${info.pointsGranted} 积分",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}

/** 购买档位卡：档位名、价格与赠送积分。 */
@Composable
private fun TierCard(
    product: ProductInfo,
    enabled: Boolean,
    busy: Boolean,
    wechatPayEnabled: Boolean,
    onBuy: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(WechatPayPolicy.levelName(product.level), fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium)
                    // The price is formatted by priceText from priceCny, and points are shown
                    // exactly as the product carries them.
                    Text(
                        "${WechatPayPolicy.priceText(product.priceCny)} / 30 天 · 赠 ${product.points} 积分",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                }
            }
            FormGap()
            // The label checks wechatPayEnabled before busy, so a closed payment channel shows
            // "暂未开放" even while busy; clickability comes only from the enabled argument, which the
            // caller takes from canBuy.
            PrimaryActionButton(
                text = when {
                    !wechatPayEnabled -> "暂未开放"
                    busy -> "支付处理中…"
                    else -> "微信支付购买"
                },
                enabled = enabled,
                loading = busy,
                onClick = onBuy,
            )
        }
    }
}
