/*
 * Sends WeChat App-payment requests to the WeChat SDK and reports whether the client is installed
 * and supports payment. Each call that takes an appId goes through apiFor, which reuses one IWXAPI
 * while the appId stays the same. When the appId changes, apiFor creates and registers a new one.
 * launchPay also records the appId in the shared WechatPayApi.lastAppId before sending. Every
 * public method turns any exception into false.
 */
package com.welderio.meetingrecorder.core.wechat

import android.content.Context
import com.welderio.meetingrecorder.core.models.WechatPayParams
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WechatPayApi 的 Android 实现：用 IWXAPI 把 PayReq 投给微信支付 SDK。
 *
 * - launchPay：把支付参数 appid/partnerid/prepayid/package/noncestr/timestamp/sign
 *   原样填进 PayReq 再 sendReq。
 * - isWxAppSupported：发请求前先探明当前客户端支不支持支付 API。
 *
 * appId 作为入参而不是构造期注入。内部缓存最近一次的 appId 及其 IWXAPI，
 * 同一个 appId 不重复创建和 register。
 */
class AndroidWechatPayApi(private val context: Context) : WechatPayApi {
    @Volatile
    private var cachedApi: IWXAPI? = null
    @Volatile
    private var cachedAppId: String? = null

    private fun apiFor(appId: String): IWXAPI {
        val existing = cachedApi
        // A cached api is reused only when the appId matches. Calling with "a" and then "b"
        // replaces the cached pair.
        if (existing != null && cachedAppId == appId) return existing
        // The application context keeps the cached api from holding the context that was passed
        // in.
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, false)
        api.registerApp(appId)
        cachedApi = api
        cachedAppId = appId
        return api
    }

    override fun isInstalled(): Boolean = try {
        // If WeChat is absent, getPackageInfo throws NameNotFoundException, and the catch maps
        // that to false.
        context.packageManager.getPackageInfo("com.tencent.mm", 0) != null
    } catch (_: Exception) {
        false
    }

    override fun isWxAppSupported(appId: String): Boolean = try {
        // A blank appId returns false before any IWXAPI is created or registered.
        if (appId.isBlank()) false
        // 微信客户端支持 App 支付所需的最低 SDK 版本号
        else apiFor(appId).wxAppSupportAPI >= 570425345
    } catch (_: Exception) {
        false
    }

    override fun launchPay(params: WechatPayParams): Boolean = try {
        // 记下本次支付用的 appId。
        WechatPayApi.lastAppId = params.appId
        val req = PayReq().apply {
            this.appId = params.appId
            partnerId = params.partnerId
            prepayId = params.prepayId
            packageValue = params.packageValue
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            sign = params.sign
        }
        apiFor(params.appId).sendReq(req)
    } catch (_: Exception) {
        false
    }
}
