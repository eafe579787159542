package com.welderio.meetingrecorder.core.policy

import com.welderio.meetingrecorder.core.models.WechatPayParams
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 微信支付编排纯逻辑：errCode 文案、查单轮询判定、payParams 预校验、会员到期与续期文案。
 * 全部无 Context 依赖，可 JVM 单测。
 */
object WechatPayPolicy {

    const val ERR_CODE_SUCCESS = 0
    const val ERR_CODE_ERROR = -1
    const val ERR_CODE_CANCEL = -2

    const val STATUS_PENDING = "pending"
    const val STATUS_PAID = "paid"
    const val STATUS_CLOSED = "closed"
    const val STATUS_REFUNDED = "refunded"

    /** 到期预警阈值（天） */
    const val EXPIRY_REMINDER_DAYS = 7
    /** 每次购买顺延的会员时长（天） */
    const val GRANT_DURATION_DAYS = 30

    /** timeStamp 合理下界（Unix 秒，2020-01-01T00:00:00Z） */
    const val TIME_STAMP_MIN_EPOCH_SECONDS = 1_577_836_800L
    /** timeStamp 允许超前当前时间的容差（秒） */
    const val TIME_STAMP_FUTURE_TOLERANCE_SECONDS = 86_400L

    /** 查单最大尝试次数 */
    const val MAX_POLL_ATTEMPTS = 10
    /** 首次查单延迟（ms）；后续指数退避 */
    const val POLL_BASE_DELAY_MS = 2_000L
    /** 轮询退避封顶（ms） */
    const val POLL_MAX_DELAY_MS = 32_000L

    /**
     * 微信 SDK 回调 errCode→用户友好提示 + 是否仍向服务端查单
     *（errCode 仅作文案，结果以服务端订单状态为准）。
     * 取消(-2) 也查单兜底——用户可能已完成微信扣款但中途关闭页。
     */
    fun errCodeFeedback(errCode: Int): ErrCodeFeedback = when (errCode) {
        // Every branch, including unknown codes, sets shouldPollServer to true. errCode changes
        // only the wording, and the order status on the server decides the result.
        0 -> ErrCodeFeedback("支付完成，正在确认到账…", true)
        -2 -> ErrCodeFeedback("已取消支付。若微信已完成扣款，确认到账后积分会自动入账", true)
        -1 -> ErrCodeFeedback("支付未完成，正在向服务器确认支付结果…", true)
        else -> ErrCodeFeedback("支付结果待确认，正在向服务器查询…", true)
    }

    /** 第 attempt 次查单前的延迟（ms）；attempt 从 1 起。指数退避 2s→32s 封顶 */
    fun pollDelayMillis(attempt: Int): Long {
        // The steps are 2s, 4s, 8s, 16s, then 32s from attempt 5 on. Clamping the shift to 0..4
        // keeps attempt ≤ 1 at 2000 ms, and large attempt counts cannot shift past the cap.
        val exp = (attempt - 1).coerceIn(0, 4) // 2^4=16 倍封顶
        return (POLL_BASE_DELAY_MS shl exp).coerceAtMost(POLL_MAX_DELAY_MS)
    }

    /** 支付结果确认中的用户提示文案 */
    fun processingFeedback(): String =
        "支付结果确认中。若微信已完成扣款，到账后积分与会员会自动生效；请稍后回到本页刷新查看"

    /** closed / refunded→用户可感知文案 */
    fun closedFeedback(status: String): String =
        if (status == "refunded") "该订单已退款，本次购买未生效"
        else "订单已关闭，未完成支付。如已扣款请稍后刷新本页确认到账"

    /**
     * 订单状态查询 **HTTP 错误码**→用户友好文案（纯函数，unit 可测）。
     * 需重登类与创建单同口径；FORBIDDEN/NOT_FOUND 单独提示；其余回落服务器 message 或通用词。
     */
    fun orderStatusErrorFeedback(code: String, serverMessage: String): String = when (code) {
        "UNAUTHORIZED", "TOKEN_INVALID", "TOKEN_EXPIRED" -> "登录已失效，请重新登录"
        "PAY_ORDER_FORBIDDEN" -> "无权查看该支付订单"
        "PAY_ORDER_NOT_FOUND" -> "支付订单不存在或已被清理"
        else -> serverMessage.ifBlank { "查询支付结果失败，请稍后重试" }
    }

    /**
     * 创建订单 **HTTP 错误码**→用户友好文案（纯函数，unit 可测）。
     * 未知码优先透传服务端 message，空白时回落通用词。
     */
    fun createOrderErrorFeedback(code: String, serverMessage: String): String = when (code) {
        "WECHAT_PAY_NOT_CONFIGURED" -> "微信支付暂未开放，敬请期待"
        "WECHAT_PAY_CREATE_FAILED" -> "发起支付失败，请稍后再试"
        "UNAUTHORIZED", "TOKEN_INVALID", "TOKEN_EXPIRED" -> "登录已失效，请重新登录"
        else -> serverMessage.ifBlank { "发起支付失败，请稍后再试" }
    }

    /** 微信支付未开放时的统一文案 */
    fun notOpenText(): String = "微信支付暂未开放，敬请期待"

    /**
     * 端侧预校验微信 payParams。
     * 任一字段空白 或 timeStamp 非数字/越合理区间 → 不发起（失败关）。
     * - timeStamp 须是 Unix 秒数字；
     * - 须在 [TIME_STAMP_MIN_EPOCH_SECONDS, nowEpochSeconds+[TIME_STAMP_FUTURE_TOLERANCE_SECONDS]] 内。
     * nowEpochSeconds 由调用方注入，unit 可测不依赖真机时钟。
     */
    fun validatePayParams(params: WechatPayParams, nowEpochSeconds: Long): PayParamsCheck {
        // Only the first blank field in this order is reported. The reason holds the field name,
        // never its value.
        listOf(
            "appId" to params.appId,
            "partnerId" to params.partnerId,
            "prepayId" to params.prepayId,
            "packageValue" to params.packageValue,
            "nonceStr" to params.nonceStr,
            "timeStamp" to params.timeStamp,
            "sign" to params.sign,
        ).firstOrNull { it.second.isBlank() }?.let { (name, _) ->
            return PayParamsCheck(false, "payParams.$name 为空")
        }
        // Non-numeric text, such as a millisecond string with a fraction, or a value outside the
        // Long range fails here.
        val ts = params.timeStamp.toLongOrNull()
        if (ts == null) return PayParamsCheck(false, "payParams.timeStamp 非秒级数字")
        if (ts < TIME_STAMP_MIN_EPOCH_SECONDS) return PayParamsCheck(false, "payParams.timeStamp 早于合理下界")
        // With now = 1,700,000,000, any timestamp up to 1,700,086,400 is accepted.
        if (ts > nowEpochSeconds + TIME_STAMP_FUTURE_TOLERANCE_SECONDS) {
            return PayParamsCheck(false, "payParams.timeStamp 超前于当前时间")
        }
        return PayParamsCheck(true)
    }

    /** payParams 预校验结果；失败带 reason（只含字段名，不含字段值） */
    data class PayParamsCheck(val ok: Boolean, val reason: String? = null)

    /** 订单状态字面量→UI 状态；null 或未知状态 → UNKNOWN */
    fun orderUiState(status: String?): OrderUiState = when (status) {
        /**
         * Matching uses exact string equality, so a different case such as "PAID" maps to UNKNOWN.
         */
        WechatPayPolicy.STATUS_PAID -> OrderUiState.PAID
        WechatPayPolicy.STATUS_CLOSED -> OrderUiState.CLOSED
        WechatPayPolicy.STATUS_REFUNDED -> OrderUiState.REFUNDED
        WechatPayPolicy.STATUS_PENDING -> OrderUiState.PENDING
        else -> OrderUiState.UNKNOWN
    }

    enum class OrderUiState { PENDING, PAID, CLOSED, REFUNDED, UNKNOWN }

    /** 档位中文名；未知档位原样返回 */
    fun levelName(level: String): String = when (level) {
        "advanced" -> "进阶版"
        "premium" -> "高级版"
        "flagship" -> "旗舰版"
        else -> level
    }

    /** 档位升序排序键（进阶<高级<旗舰；未知档位排末尾） */
    fun levelOrder(level: String): Int = when (level) {
        "advanced" -> 0
        "premium" -> 1
        "flagship" -> 2
        else -> Int.MAX_VALUE
    }

    /** 价格展示（分→元，取整） */
    fun priceText(amountFen: Int): String = "¥${amountFen / 100}"

    /**
     * 服务端 ISO-UTC 时间→epoch 毫秒（纯函数，unit 可测）；输入 null/空白/非法格式 → 返回 null（失败关，
     * 调用方按"无该信息"降级，不抛异常）。
     */
    fun isoToEpochMs(isoUtc: String?): Long? {
        if (isoUtc.isNullOrBlank()) return null
        return try {
            // A date-time with no offset or "Z" fails to parse and returns null.
            Instant.parse(isoUtc).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * epoch 毫秒→北京时间日期 `YYYY-MM-DD`。null / 越界 → 返回 "—"（失败关，不抛）。
     */
    fun expiryDateText(epochMs: Long?): String {
        if (epochMs == null) return "—"
        // Out-of-range millis that the conversion rejects fall into the catch and show "—". Epoch
        // 0 is 08:00 in Shanghai, so it shows "1970-01-01".
        return try {
            val t = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(epochMs),
                ZoneId.of("Asia/Shanghai"),
            )
            "%04d-%02d-%02d".format(t.year, t.monthValue, t.dayOfMonth)
        } catch (e: Exception) {
            "—"
        }
    }

    /**
     * 顶栏会员行文案（纯函数判定，unit 可测）。分支：
     *  - 无 vipLevel → "未开通会员"
     *  - 有 vipLevel 且 expiresAtMs==null → 仅档名（未知到期不谎称）
     *  - 有 vipLevel 且 nowMs ≥ expiresAtMs → "{档名}（已于 {北京日期} 到期）"
     *  - 有 vipLevel 且 nowMs < expiresAtMs → "{档名} · {北京日期} 到期"（有效）
     */
    fun membershipLine(vipLevel: String?, expiresAtMs: Long?, nowMs: Long): String {
        // A blank level is treated the same as null.
        if (vipLevel.isNullOrBlank()) return "未开通会员"
        val name = levelName(vipLevel)
        if (expiresAtMs == null) return name
        // nowMs equal to expiresAtMs counts as expired.
        if (nowMs >= expiresAtMs) return "${name}（已于 ${expiryDateText(expiresAtMs)} 到期）"
        return "${name} · ${expiryDateText(expiresAtMs)} 到期"
    }

    /**
     * 会员到期预警/过期提示（纯函数判定，unit 可测）。会员到期不自动续费，须用户手动续买。
     * 分支：
     *  - 无 vipLevel 或无到期时刻 → null（不渲染预警）
     *  - 已到期（now ≥ expiresAt）→ "会员已到期，购买后立即恢复权益"
     *  - 距到期 ≤7 天 → "会员将于 N 天后到期，请及时手动续购（到期后权益失效）"（不足 1 天则"会员即将到期…"）
     *  - 距到期 >7 天 → null
     */
    fun expiryNotice(vipLevel: String?, expiresAtMs: Long?, nowMs: Long): String? {
        if (vipLevel.isNullOrBlank() || expiresAtMs == null) return null
        // Reaching expiresAtMs exactly counts as expired, the same boundary membershipLine uses.
        if (nowMs >= expiresAtMs) return "会员已到期，购买后立即恢复权益"
        val remaining = expiresAtMs - nowMs
        // The check is inclusive, so exactly 7 days (604,800,000 ms) left still shows a notice.
        // The multiplication is done in Long.
        if (remaining <= WechatPayPolicy.EXPIRY_REMINDER_DAYS * 86_400_000L) {
            // Integer division rounds down. With 6.5 days left it shows 6, and with under one day
            // it yields 0, which picks the "即将到期" wording.
            val days = (remaining / 86_400_000L).toInt()
            if (days <= 0) return "会员即将到期，请及时手动续购"
            return "会员将于 $days 天后到期，请及时手动续购（到期后权益失效）"
        }
        return null
    }

    /**
     * 续期顺延起点文案（纯函数，unit 可测）。续期=自当前到期时刻顺延 GRANT_DURATION_DAYS 天。
     *  - vipExpiresAtMs==null / ≤0（首购）→ "…有效期 30 天"
     *  - 有效到期时刻 → "…自当前止点（北京日期）顺延 30 天"
     */
    fun renewHint(vipExpiresAtMs: Long?): String {
        // A value of 0 or below is treated as a first purchase, so 1970 is never shown as the
        // anchor date.
        if (vipExpiresAtMs == null || vipExpiresAtMs <= 0L) {
            return "购买后会员有效期 ${WechatPayPolicy.GRANT_DURATION_DAYS} 天"
        }
        val anchor = expiryDateText(vipExpiresAtMs)
        return "本次购买将自当前止点（$anchor）顺延 ${WechatPayPolicy.GRANT_DURATION_DAYS} 天"
    }

    /** 下单页一次性买断声明：一次性周期卡到期不自动续费 */
    fun buyoutStatement(): String = "一次性周期卡买断：购买成功立即赠送积分并延长会员有效期 ${WechatPayPolicy.GRANT_DURATION_DAYS} 天，到期后需手动续购，无自动续费"

    /** errCode→用户提示 + 是否向服务端查单兜底（纯函数结果，unit 可测） */
    data class ErrCodeFeedback(val userMessage: String, val shouldPollServer: Boolean)

    /**
     * 轮询判定（纯函数，unit 可测）。
     * - paid → 到账确认，停
     * - closed / refunded → 已关闭，停
     * - 次数耗尽 → 停
     * - 超过订单过期时刻 → 停
     * - 否则继续
     */
    fun pollDecision(status: String, attempt: Int, nowMs: Long, payExpiresAtMs: Long?): PollDecision = when {
        status == STATUS_PAID -> PollDecision.STOP_PAID
        status == STATUS_CLOSED || status == STATUS_REFUNDED -> PollDecision.STOP_CLOSED
        /**
         * Status is checked first, so a paid or closed result on the last attempt still reports
         * STOP_PAID or STOP_CLOSED rather than STOP_EXHAUSTED.
         */
        attempt >= MAX_POLL_ATTEMPTS -> PollDecision.STOP_EXHAUSTED
        /**
         * A null payExpiresAtMs means there is no deadline, and only MAX_POLL_ATTEMPTS ends the
         * polling.
         */
        payExpiresAtMs != null && nowMs >= payExpiresAtMs -> PollDecision.STOP_TIMEOUT
        else -> PollDecision.CONTINUE
    }

    enum class PollDecision { STOP_PAID, STOP_CLOSED, STOP_EXHAUSTED, STOP_TIMEOUT, CONTINUE }
}
