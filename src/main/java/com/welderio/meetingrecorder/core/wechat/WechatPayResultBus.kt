/*
 * Passes WeChat payment errCodes in memory from emit to whoever is collecting events.
 */
package com.welderio.meetingrecorder.core.wechat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 微信支付结果的内存广播总线。
 *
 * 支付结果是一次性事件：replay = 0，订阅者只收到订阅之后的新事件，不回放旧值。
 */
object WechatPayResultBus {
    private val _events = MutableSharedFlow<Int>(replay = 0, extraBufferCapacity = 1)
    val events: SharedFlow<Int> = _events

    /** 发一个支付结果事件（微信返回的 errCode）。 */
    fun emit(errCode: Int) {
        // tryEmit never suspends. If nobody is collecting, the errCode is dropped.
        _events.tryEmit(errCode)
    }
}
