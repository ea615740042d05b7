/*
 * Receives WeChat result callbacks and routes each one to its bridge. onCreate builds the WeChat
 * API and hands it the launching intent, which leads to onResp. onResp sorts the response by
 * command type, builds the matching result, completes that bridge, then closes the activity.
 */
package com.renmeza.shengxuebao.wxapi

import android.app.Activity
import android.os.Bundle
import com.renmeza.shengxuebao.WechatAuthBridge
import com.renmeza.shengxuebao.WechatAuthResult
import com.renmeza.shengxuebao.WechatPayBridge
import com.renmeza.shengxuebao.WechatPayResult
import com.renmeza.shengxuebao.WechatShareBridge
import com.renmeza.shengxuebao.WechatShareResult
import com.renmeza.shengxuebao.WechatTransferBridge
import com.renmeza.shengxuebao.WechatTransferConfirmResult
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // A null response has a null type, so no branch runs and no bridge is completed, though
        // the activity still finishes.
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // If the response is not this subclass, authResp is null and the code is passed on
                // as null, while errCode still comes through.
                val authResp = resp as? SendAuth.Resp
                WechatAuthBridge.complete(WechatAuthResult.from(authResp?.code, resp.errCode, resp.errStr))
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                WechatPayBridge.complete(WechatPayResult.from(resp.errCode, resp.errStr))
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                WechatShareBridge.complete(WechatShareResult.from(resp.errCode, resp.errStr))
            }
            ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW -> {
                val businessResp = resp as? WXOpenBusinessView.Resp
                WechatTransferBridge.complete(
                    WechatTransferConfirmResult.from(
                        resp.errCode,
                        businessResp?.extMsg ?: resp.errStr
                    )
                )
            }
        }
        // Runs for every response, including unmatched types.
        finish()
    }
}
