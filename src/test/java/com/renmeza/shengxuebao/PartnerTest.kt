/*
 * Covers the partner center: dashboard amounts, confirming a statement, the WeChat payout
 * confirmation round trip, editing the settlement profile and binding through a link token. The
 * init block stubs the routes every test shares, partner opens the center as a signed-in user, and
 * each test adds its own routes. Assertions look at the shown text, the latest toast and the
 * request bodies sent.
 */
package com.renmeza.shengxuebao

import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.EditText
import com.renmeza.shengxuebao.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PartnerTest {
    @get:Rule
    val backend = TestBackend()
    private val signedIn = UserSession("t1", UserProfile("u1", "王老师", "", "13900000001", 1))
    /**
     * One statement awaiting confirmation, with one payout record whose wechat_transfer needs
     * confirming; tests derive replies by replacing parts of this string.
     */
    private val statement = """{"id":"st1","period_month":"2026-11","statement_no":"ST1","creator_amount":32000,"promoter_amount":8800,"total_amount":40800,
        "status":"pending_confirm","preferred_payout_channel_label":"微信收款","payout_records":[{"id":"po1","channel_label":"微信收款","amount":40800,
        "status":"pending_confirm","wechat_transfer":{"mch_id":"19","app_id":"wxa","package_info":"pkg","needs_confirm":true}}]}"""

    init {
        // Shared routes: access flags all true, the partner's profile, creator earnings and the
        // detail of statement st1.
        backend.data("GET", "/api/v1/partner/access", """{"has_partner":true,"has_creator_role":true,"can_view_statements":true,"settlement_profile_completed":true}""")
        backend.data("GET", "/api/v1/partner/me", """{"display_name":"王老师","real_name":"王晓","status":"active"}""")
        // Earnings 128000 and 32000 must appear as ¥1280.00 and ¥320.00, so they are divided by
        // 100 and shown with two decimals.
        backend.data("GET", "/api/v1/partner/creator/overview", """{"total_earnings":128000,"pending_earnings":32000}""")
        backend.data("GET", "/api/v1/partner/statements/st1", statement)
    }

    private fun partner(): MainActivity = launch(backend, session = signedIn).apply {
        tap("我的")
        tap("合伙人中心")
    }

    @Test
    fun theDashboardShowsThePartnersAmounts() {
        val activity = partner()
        activity.find("王老师")
        activity.find("¥1280.00")
        activity.find("¥320.00")
    }

    @Test
    fun confirmingAStatementSendsItsCall() {
        backend.data("GET", "/api/v1/partner/statements", """{"statements":[$statement]}""")
        // The replacement matches only the status followed by preferred, so the statement turns
        // confirmed while its payout record keeps pending_confirm.
        backend.data("POST", "/api/v1/partner/statements/st1/confirm", statement.replace("\"pending_confirm\",\"preferred", "\"confirmed\",\"preferred"))
        val activity = partner()
        activity.tap("对账单")
        activity.tap("2026-11 · ST1")
        activity.tap("确认对账单")

        waitUntil("confirmed") { "confirmed" in activity.texts() }
        assertEquals(1, backend.requests("POST", "/api/v1/partner/statements/st1/confirm").size)
    }

    @Test
    fun aWechatTransferAnswerShowsItsMessageAndSyncs() {
        backend.data("POST", "/api/v1/partner/statements/st1/payout/sync", statement.replace("\"needs_confirm\":true", "\"needs_confirm\":false"))
        // A package named com.tencent.mm is registered so the test expects the app to treat WeChat
        // as installed and go on to it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        backend.data("GET", "/api/v1/partner/statements", """{"statements":[$statement]}""")
        val activity = partner()
        activity.tap("对账单")
        activity.tap("2026-11 · ST1")
        activity.tap("去微信确认收款")

        // WeChat answers once the request has gone out through its provider; until then the answer finds no waiter.
        waitUntil("sync") {
            // Each poll starts WXEntryActivity with a success reply (errCode 0) until the app has
            // sent the payout sync call.
            Robolectric.buildActivity(WXEntryActivity::class.java, wxRespIntent(WXOpenBusinessView.Resp().apply { errCode = 0 })).setup()
            backend.requests("POST", "/api/v1/partner/statements/st1/payout/sync").isNotEmpty()
        }
        assertEquals("已提交微信收款确认", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theSettlementEditSendsTheChosenChannel() {
        // The profile starts on WECHAT_BALANCE; picking the Alipay option must show a field hinted
        // for the account, and saving must send ALIPAY_ACCOUNT with that account.
        val profile = """{"real_name":"王晓","mobile":"13900000001","preferred_channel":"WECHAT_BALANCE","completed":true}"""
        backend.data("GET", "/api/v1/partner/settlement-profile", profile)
        backend.data("PUT", "/api/v1/partner/settlement-profile", profile.replace("WECHAT_BALANCE", "ALIPAY_ACCOUNT"))
        val activity = partner()
        activity.tap("结算资料")
        activity.find("修改结算资料")
        activity.tap("支付宝账户")
        activity.window.decorView.allViews().filterIsInstance<EditText>().first { it.hint == "支付宝账号" }.setText("wang@alipay.example")
        activity.tap("保存")

        activity.find("支付宝收款")
        val body = JSONObject(backend.bodyOf("PUT", "/api/v1/partner/settlement-profile"))
        assertEquals("ALIPAY_ACCOUNT", body.getString("preferred_channel"))
        assertEquals("wang@alipay.example", body.getString("alipay_account"))
    }

    @Test
    fun aBindTokenShowsThePreviewAndConfirmingSendsIt() {
        backend.data("GET", "/api/v1/partner/bind-preview/BIND-1", """{"display_name":"赵老师","mobile_masked":"137****0002","role_labels":["课程创作者"]}""")
        backend.data("POST", "/api/v1/partner/bind-confirm", """{"display_name":"赵老师"}""")
        // The launch intent's data carries token BIND-1; the app must preview it through
        // bind-preview and post the same token on confirm.
        val activity = launch(backend, session = signedIn) { it.data = Uri.parse("https://app-host.example/app/partner/bind?token=BIND-1") }
        activity.find("课程创作者")

        activity.tap("确认绑定")

        waitUntil("bound") { ShadowToast.getTextOfLatestToast() == "已绑定合伙人：赵老师" }
        assertEquals("BIND-1", JSONObject(backend.bodyOf("POST", "/api/v1/partner/bind-confirm")).getString("token"))
    }
}
