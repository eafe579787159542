package com.welderio.meetingrecorder.core.wechat

import com.welderio.meetingrecorder.core.models.WechatPayParams

/**
 * 微信官方支付（App 支付）对接抽象。
 */
interface WechatPayApi {
    /** 当前设备是否安装了微信。 */
    fun isInstalled(): Boolean

    /** 当前微信客户端是否支持 App 支付（WXAppSupportAPI 探测）。 */
    fun isWxAppSupported(appId: String): Boolean

    /**
     * 调起微信支付（IWXAPI.sendReq(PayReq)）。返回 true 表示请求已发出（不代表支付成功）。
     */
    fun launchPay(params: WechatPayParams): Boolean

    /**
     * Process-wide and shared by every implementation; nothing here ever resets it to null.
     */
    companion object {
        /**
         * 最近一次 launchPay 传入的 appId。null 表示尚未发起过支付。
         */
        @Volatile
        var lastAppId: String? = null
    }
}
