/*
 * Drives the membership purchase screen as a state machine held in one StateFlow of
 * MembershipUiState, moving through LOADING, READY or NOT_OPEN, PURCHASING, LAUNCHED, POLLING and
 * SUCCESS or FAILED. A purchase creates an order, checks its pay parameters and the WeChat app,
 * then launches payment. Polling the order status decides the outcome. The SDK result from
 * WechatPayResultBus, or a watchdog timer if none arrives, only starts that polling and supplies a
 * hint text. pollingOrderNo and payExpiresAtMs are shared between the launch, watchdog, callback
 * and polling paths.
 */
package com.welderio.meetingrecorder.feature.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welderio.meetingrecorder.core.models.CreateOrderData
import com.welderio.meetingrecorder.core.models.CreateOrderRequest
import com.welderio.meetingrecorder.core.models.OrderStatusData
import com.welderio.meetingrecorder.core.network.ApiFailure
import com.welderio.meetingrecorder.core.network.ApiResult
import com.welderio.meetingrecorder.core.network.AppContainer
import com.welderio.meetingrecorder.core.network.NetworkFailure
import com.welderio.meetingrecorder.core.policy.WechatPayPolicy
import com.welderio.meetingrecorder.core.wechat.WechatPayResultBus

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * 购买会员页。订单/支付编排在 [onCreateOrderError]/[onOrderCreated]/[tryStartPolling]，
 * 判定委托给 [WechatPayPolicy]；ViewModel 只做状态机流转与协程调度。
 * 付款完成以轮询订单状态为准，SDK 回调只提供 errCode 反馈文案。
 */
class MembershipViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Every change goes through update with copy, so each transition rewrites only the fields it
     * names and keeps the rest.
     */
    private val _state = MutableStateFlow(MembershipUiState())
    val state: StateFlow<MembershipUiState> = _state

    /** 当前订单的支付截止时间（毫秒），供轮询判定超时。 */
    private var payExpiresAtMs: Long? = null
    // 正在轮询的订单号：保证同一订单只轮询一次
    private var pollingOrderNo: String? = null

    /**
     * Both coroutines live as long as viewModelScope, so bus events are handled for the whole life
     * of the ViewModel.
     */
    init {
        viewModelScope.launch { reload() }
        viewModelScope.launch {
            WechatPayResultBus.events.collect { onPayResp(it) }
        }
    }

    /** 拉取会员信息：按 wechatPayEnabled 决定 READY/NOT_OPEN。 */
    fun reload() {
        // reload launches its own coroutine, so it can also be called from the UI. LOADING clears
        // errorText but keeps any previous membership data until the response replaces it.
        viewModelScope.launch {
            _state.update { it.copy(phase = MembershipPhase.LOADING, errorText = null) }
            when (val r = container.call { container.api.membership() }) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        phase = if (r.data.wechatPayEnabled)
                            MembershipPhase.READY else MembershipPhase.NOT_OPEN,
                        membership = r.data,
                        errorText = null,
                    )
                }
                is ApiResult.Err -> _state.update {
                    it.copy(phase = MembershipPhase.FAILED, errorText = displayOf(r.failure))
                }
            }
        }
    }

    /** 购买指定档位：需 canBuy 且已安装微信。 */
    fun buy(level: String) {
        // A level that canBuy rejects is ignored silently, with no state change.
        if (!_state.value.canBuy(level)) return
        if (!container.wechatPayApi.isInstalled()) {
            _state.update { it.copy(errorText = "未检测到微信，请安装微信后重试") }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    phase = MembershipPhase.PURCHASING, busyLevel = level,
                    errCodeFeedback = null, processingText = null, successText = null, errorText = null,
                )
            }
            // Results are routed by type: an Err goes to onCreateOrderError and an Ok to
            // onOrderCreated, which runs inside this coroutine.
            when (val r = container.call { container.api.createWechatOrder(CreateOrderRequest(level)) }) {
                is ApiResult.Err -> onCreateOrderError(r.failure)
                is ApiResult.Ok -> onOrderCreated(level, r.data)
            }
        }
    }

    /**
     * 创单失败。`WECHAT_PAY_NOT_CONFIGURED` 归 NOT_OPEN 并禁用购买，其余错误回到 READY；
     * 非接口错误按网络错误处理。
     */
    private fun onCreateOrderError(failure: Any?) {
        // failure arrives untyped. For an ApiFailure its code and message are used. Otherwise the
        // code falls back to CODE_NETWORK, the message is taken from a NetworkFailure reason, or
        // is empty for anything else.
        val apiFailure = failure as? ApiFailure
        val code = apiFailure?.code ?: CODE_NETWORK
        val message = apiFailure?.message ?: (failure as? NetworkFailure)?.reason ?: ""
        val feedback = WechatPayPolicy.createOrderErrorFeedback(code, message)
        // 单一 update：错误码 → 反馈文本 + 闸门。
        _state.update {
            // For example, code "WECHAT_PAY_NOT_CONFIGURED" yields NOT_OPEN, while "NETWORK"
            // returns to READY so the user can retry.
            it.copy(
                phase = if (code == "WECHAT_PAY_NOT_CONFIGURED")
                    MembershipPhase.NOT_OPEN else MembershipPhase.READY,
                busyLevel = null, errorText = feedback,
            )
        }
    }

    /** 创单成功：校验下发的 payParams → 检查微信版本 → 拉起微信支付。 */
    private suspend fun onOrderCreated(level: String, order: CreateOrderData) {
        // The expiry check inside validatePayParams is given the current time in epoch seconds,
        // not milliseconds.
        val params = order.payParams
        // 本地校验支付参数。
        val invalid = params == null ||
            !WechatPayPolicy.validatePayParams(
                params, System.currentTimeMillis() / 1000,
            ).ok
        if (invalid) {
            // 回到 READY，不重试创单。
            _state.update {
                it.copy(phase = MembershipPhase.READY, busyLevel = null, errorText = "支付参数异常，请稍后重试")
            }
            return
        }
        // This cannot throw, because a null params already made invalid true and returned above.
        val validParams = requireNotNull(params)

        // 当前微信版本过低则无法调起支付，直接给可读提示。
        if (!container.wechatPayApi.isWxAppSupported(validParams.appId)) {
            _state.update {
                it.copy(phase = MembershipPhase.READY, busyLevel = null,
                    errorText = "当前微信版本过低，暂不支持支付，请升级微信")
            }
            return
        }

        // Clearing this lets tryStartPolling accept the new order even if it equals a previously
        // polled number.
        pollingOrderNo = null  // 复位上一轮，允许本次订单启动轮询
        // The result may be null; it is read later by pollDecision when the timeout is judged.
        payExpiresAtMs = WechatPayPolicy.isoToEpochMs(order.payExpiresAt)
        _state.update {
            it.copy(
                phase = MembershipPhase.LAUNCHED,
                busyLevel = level, lastOrderNo = order.orderNo, successText = null,
            )
        }

        // launchPay 抛异常按拉起失败处理。
        val launched = try {
            // false and a thrown exception are handled the same way, both leading to the READY
            // rollback below.
            container.wechatPayApi.launchPay(validParams)
        } catch (_: Exception) {
            false
        }
        if (!launched) {
            // 不重试创单；立即回到 READY 让用户可重试
            _state.update {
                it.copy(phase = MembershipPhase.READY, busyLevel = null, errorText = "未能拉起微信支付，请重试")
            }
            return
        }

        // SDK 若始终不回调，由看门狗兜底启动轮询。
        launchWatchdog(order.orderNo)
    }

    /** 拉起后 [LAUNCH_FALLBACK_MS] 内仍无 SDK 回调时，兜底启动轮询。 */
    private fun launchWatchdog(orderNo: String) {
        viewModelScope.launch {
            // After 120000 ms the watchdog acts only if the phase is still LAUNCHED for this same
            // order. A callback moves the phase to POLLING, and a newer order changes lastOrderNo,
            // so either one cancels the fallback.
            delay(LAUNCH_FALLBACK_MS)
            val s = _state.value
            if (s.phase == MembershipPhase.LAUNCHED && s.lastOrderNo == orderNo) {
                // null hint：未收到 SDK 回调
                tryStartPolling(orderNo, null)
            }
        }
    }

    /** 处理 [WechatPayResultBus] 转发的微信支付回调 errCode。 */
    private fun onPayResp(errCode: Int) {
        // A callback with no known order, or one arriving after the order was found paid, is ignored.
        if (_state.value.phase == MembershipPhase.SUCCESS) return
        // Because the finish paths clear pollingOrderNo, a callback arriving after a FAILED result
        // starts a fresh poll of the same lastOrderNo.
        val orderNo = _state.value.lastOrderNo ?: return
        val feedback = WechatPayPolicy.errCodeFeedback(errCode)
        // Only the user message is used here. The errCode never decides success or failure.
        tryStartPolling(orderNo, feedback.userMessage)
    }

    /**
     * 对同一 [orderNo] 只启动一次轮询；看门狗与 onPayResp 可能竞争，
     * 只有第一个调用者启动轮询。
     */
    private fun tryStartPolling(orderNo: String, hint: String?) {
        // The check and the assignment happen under one lock, so a second caller with the same
        // orderNo sees it already set and returns.
        synchronized(this) {
            if (pollingOrderNo == orderNo) return
            pollingOrderNo = orderNo
        }
        // Polling runs in its own coroutine, so the caller, such as the bus collector, is not
        // blocked by the delays.
        viewModelScope.launch { pollOrder(orderNo, hint) }
    }

    /** 轮询订单状态，直到支付成功、关闭、次数耗尽或超时。 */
    private suspend fun pollOrder(orderNo: String, errCodeHint: String?) {
        // busyLevel is cleared once polling starts. errCodeFeedback is replaced by the hint, which
        // is null when started by the watchdog.
        _state.update { it.copy(phase = MembershipPhase.POLLING, busyLevel = null, errCodeFeedback = errCodeHint) }
        var attempt = 1
        while (true) {
            when (val r = container.call { container.api.wechatOrderStatus(orderNo) }) {
                is ApiResult.Err -> {
                    // 终态/越权：订单不存在、非本人 —— 轮询无意义，结束。
                    val failure = r.failure as? ApiFailure
                    // Only these two codes end polling with an error message. Every other failure
                    // is retried.
                    if (failure != null && failure.code in TERMINAL_QUERY_ERRORS) {
                        val msg = WechatPayPolicy.orderStatusErrorFeedback(failure.code, failure.message)
                        finishFailed(msg); return
                    }
                    // 其他错误：未达上限前退避重试。
                    if (attempt >= 10) { finishProcessing(); return }
                    // The wait is taken from the policy for the current attempt number, and
                    // attempt is shared with the Ok branch's counting.
                    delay(WechatPayPolicy.pollDelayMillis(attempt))
                    attempt++
                }
                is ApiResult.Ok -> {
                    val status = r.data
                    // The policy decides from the status, the attempt count, the current time and
                    // the stored expiry. The expiry can be null when it could not be parsed.
                    when (WechatPayPolicy.pollDecision(
                        status.status, attempt, System.currentTimeMillis(), payExpiresAtMs,
                    )) {
                        WechatPayPolicy.PollDecision.STOP_PAID -> { onPaid(status); return }
                        WechatPayPolicy.PollDecision.STOP_CLOSED -> {
                            finishFailed(WechatPayPolicy.closedFeedback(status.status)); return
                        }
                        WechatPayPolicy.PollDecision.STOP_EXHAUSTED,
                        WechatPayPolicy.PollDecision.STOP_TIMEOUT -> {
                            finishProcessing(); return
                        }
                        WechatPayPolicy.PollDecision.CONTINUE -> {
                            delay(WechatPayPolicy.pollDelayMillis(attempt)); attempt++
                        }
                    }
                }
            }
        }
    }

    private fun onPaid(status: OrderStatusData) {
        // Reset before updating the state, matching the other finish paths.
        pollingOrderNo = null   // 了结：允许后续新订单轮询
        // 优先用订单状态返回的 membership，缺省时保留当前值。
        _state.update { s ->
            val booking = status.membership ?: s.membership
            val pts = status.pointsGranted
            // With no membershipExpiresAt the suffix is empty, so the text shows only the granted
            // points.
            val expiry = status.membershipExpiresAt?.let {
                "，会员至 ${WechatPayPolicy.expiryDateText(WechatPayPolicy.isoToEpochMs(it))}"
            } ?: ""
            s.copy(
                phase = MembershipPhase.SUCCESS, membership = booking, busyLevel = null,
                processingText = null,
                successText = "购买成功：已到账 $pts 积分$expiry",
                errorText = null,
            )
        }
        // 付款成功后通知积分刷新。
        container.notifyPointsChanged()
    }

    /** 结果未知时结束轮询，给出处理中提示。 */
    private fun finishProcessing() {
        // Clearing the guard lets a later callback or purchase start polling again.
        pollingOrderNo = null
        // The phase is FAILED, but the text goes to processingText and not errorText, since payment
        // may still complete.
        _state.update {
            it.copy(
                phase = MembershipPhase.FAILED, busyLevel = null,
                processingText = WechatPayPolicy.processingFeedback(),
            )
        }
    }

    private fun finishFailed(message: String) {
        // Only errorText is set here, while processingText and errCodeFeedback keep whatever they
        // held.
        pollingOrderNo = null
        _state.update {
            it.copy(phase = MembershipPhase.FAILED, busyLevel = null, errorText = message)
        }
    }

    fun clearMessages() {
        // phase is left unchanged, so clearing messages never re-enables buying by itself.
        _state.update { it.copy(errorText = null, errCodeFeedback = null, successText = null, processingText = null) }
    }

    /**
     * Types other than the two known failures fall back to a fixed generic text.
     */
    private fun displayOf(failure: Any?): String = when (failure) {
        is ApiFailure -> failure.displayText
        is NetworkFailure -> failure.displayText
        else -> "未知错误"
    }

    companion object {
        /**
         * Used as the code passed to the policy when a create-order failure is not an ApiFailure.
         */
        private const val CODE_NETWORK = "NETWORK"

        /** 可购买的会员档位。 */
        val PURCHASE_LEVELS = listOf("advanced", "premium", "flagship")

        /** 拉起后仍无 SDK 回调、兜底启动轮询前的等待时长。 */
        const val LAUNCH_FALLBACK_MS = 120_000L
        /** order/query 已是终态/越权 —— 轮询无意义，停止。 */
        private val TERMINAL_QUERY_ERRORS = setOf("PAY_ORDER_NOT_FOUND", "PAY_ORDER_FORBIDDEN")
    }
}
