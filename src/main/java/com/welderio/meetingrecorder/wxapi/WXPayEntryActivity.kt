package com.welderio.meetingrecorder.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import com.welderio.meetingrecorder.core.wechat.WechatPayApi
import com.welderio.meetingrecorder.core.wechat.WechatPayResultBus

/**
 * 微信支付结果回调页：SDK 固定调起 `<包名>.wxapi.WXPayEntryActivity`。
 * 无界面，只把 resp.errCode 交给 [WechatPayResultBus]（结果仍以查单为准）后结束。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built with the appId of the last launchPay, the one WeChat answers for.
        api = WXAPIFactory.createWXAPI(this, WechatPayApi.lastAppId)
        // An intent that is not WeChat's gets no callback, so nothing else would close this page.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        WechatPayResultBus.emit(resp.errCode)
        finish()
    }
}
