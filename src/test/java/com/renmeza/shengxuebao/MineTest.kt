/*
 * Exercises the signed-in mine tab and its entries: profile stats and nickname edit, unbinding a
 * login method, revoking a device, binding an invite code, sending feedback and asking for account
 * deletion. Each test stubs its routes, opens the tab and an entry through mine, acts through
 * taps, typed fields and the latest dialog's positive button, then asserts on the text shown and
 * the request sent.
 */
package com.renmeza.shengxuebao

import android.app.AlertDialog
import android.widget.EditText
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @get:Rule
    val backend = TestBackend()
    /**
     * A session holding token t1, so the tab opens on its signed-in screens.
     */
    private val signedIn = UserSession("t1", UserProfile("u1", "小星", "", "13800000000", 1))

    private fun mine(entry: String? = null): MainActivity = launch(backend, session = signedIn).apply {
        tap("我的")
        entry?.let { tap(it) }
    }

    /**
     * type fills EditTexts in view order; zip stops at the shorter list, so fields beyond the
     * given values are left untouched.
     */
    private fun MainActivity.type(vararg values: String) =
        window.decorView.allViews().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }

    /**
     * confirm presses the positive button of the most recently shown AlertDialog.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun theProfileShowsStatsAndANicknameEditIsSent() {
        // The phone must appear masked to its first three and last four digits, and
        // total_watch_sec 1800 appears as 30, that is 1800 / 60.
        backend.data("GET", "/api/v1/user/learning-summary", """{"purchased":3,"favorites":5,"history":7,"total_watch_sec":1800}""")
        backend.data("PUT", "/api/v1/user/profile", """{"uid":"u1","nickname":"星星","phone":"13800000000"}""")
        val activity = mine()
        activity.find("138****0000")
        activity.find("7")
        activity.find("30")

        activity.tap("编辑")
        (ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.allViews().filterIsInstance<EditText>().single()).setText("星星")
        confirm()

        activity.find("星星")
        assertEquals("星星", JSONObject(backend.bodyOf("PUT", "/api/v1/user/profile")).getString("nickname"))
    }

    @Test
    fun unbindShowsOnlyWhereAllowedAndIsSent() {
        // The phone binding has can_unbind false and the wechat one true, so exactly one unbind
        // button is expected.
        val bindings = """{"bindings":[{"provider":"phone","display_name":"手机号","bound":true,"masked_value":"138****0000","can_unbind":false},
            {"provider":"wechat_app","display_name":"微信","bound":true,"can_unbind":true}]}"""
        backend.data("GET", "/api/v1/user/identity-bindings", bindings)
        // The DELETE reply is the same list with wechat unbound and can_bind true, so the screen
        // then offers a bind button.
        backend.data("DELETE", "/api/v1/user/identity-bindings/wechat_app", bindings.replace("\"bound\":true,\"can_unbind\":true", "\"bound\":false,\"can_bind\":true"))
        val activity = mine("登录方式")
        activity.find("微信")
        assertEquals(1, activity.texts().count { it == "解绑" })

        activity.tap("解绑")
        confirm()

        activity.find("绑定")
        assertEquals(1, backend.requests("DELETE", "/api/v1/user/identity-bindings/wechat_app").size)
    }

    @Test
    fun aDeviceRevokeIsSent() {
        // d1 is the current device and gets the local-device suffix; only d2 has can_revoke, so
        // the single revoke button belongs to it.
        val devices = """{"max_active_devices":3,"devices":[{"id":"d1","device_name":"Pixel","current_device":true},{"id":"d2","device_name":"平板","can_revoke":true}]}"""
        backend.data("GET", "/api/v1/user/device-sessions", devices)
        backend.data("DELETE", "/api/v1/user/device-sessions/d2", """{"max_active_devices":3,"devices":[{"id":"d1","device_name":"Pixel","current_device":true}]}""")
        val activity = mine("登录设备")
        activity.find("Pixel（本机）")

        activity.tap("下线该设备")
        confirm()

        waitUntil("revoked") { "平板" !in activity.texts() }
        assertEquals(1, backend.requests("DELETE", "/api/v1/user/device-sessions/d2").size)
    }

    @Test
    fun bindingAnInviteCodeShowsTheNewStatus() {
        // The GET handler reads bound at request time, so the status changes only after the bind
        // POST, and the reloaded screen must show the owner and the first-order offer.
        var bound = false
        backend.on("GET", "/api/v1/invite-codes/my") {
            TestBackend.ok(if (bound) """{"has_invite":true,"discount_rate":0.1,"status":"bound","owner_name":"王老师","eligible_for_first_paid_order":true}""" else """{"has_invite":false}""")
        }
        backend.on("POST", "/api/v1/invite-codes/bind") { bound = true; TestBackend.ok("""{"bound":true,"discount_rate":0.1}""") }
        val activity = mine("邀请码")
        activity.find("绑定邀请码")
        activity.type("WANG2026")
        activity.tap("绑定邀请码")

        activity.find("邀请人：王老师")
        activity.find("首单可享邀请优惠")
        assertEquals("WANG2026", JSONObject(backend.bodyOf("POST", "/api/v1/invite-codes/bind")).getString("code"))
    }

    @Test
    fun feedbackIsSentAndARefusalShowsItsMessage() {
        // A blank content is refused, so submitting with empty fields must toast the refusal, and
        // the filled second submit gets id fb7.
        backend.on("POST", "/api/v1/user/feedback") { request ->
            if (JSONObject(request.body.readUtf8()).getString("content").isBlank()) TestBackend.refuse("反馈内容不能为空")
            else TestBackend.ok("""{"id":"fb7","status":"received"}""")
        }
        val activity = mine("意见反馈")
        activity.tap("提交")
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "反馈内容不能为空" }

        activity.type("播放卡顿", "qq 123")
        activity.tap("提交")
        activity.find("已提交，反馈编号 fb7")
    }

    @Test
    fun theDeletionRequestIsSentAfterConfirm() {
        backend.data("POST", "/api/v1/user/account-deletion-requests", """{"id":"del1","status":"pending"}""")
        val activity = mine("注销账号")
        activity.type("不再使用", "13800000000")
        activity.tap("提交注销申请")
        // Tapping submit alone sends nothing; the request goes out only after the confirmation
        // dialog's positive button.
        assertFalse(backend.requests.any { it.path == "/api/v1/user/account-deletion-requests" })

        confirm()

        // The returned status pending is shown as it came.
        activity.find("申请已提交，状态：pending")
        assertEquals("不再使用", JSONObject(backend.bodyOf("POST", "/api/v1/user/account-deletion-requests")).getString("reason"))
    }
}
