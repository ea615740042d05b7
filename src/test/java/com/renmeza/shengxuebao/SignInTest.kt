/*
 * Robolectric tests of each sign-in route: SMS code, WeChat, Alipay, the device-number one-tap,
 * and signing out when the server refuses a stored token. Each test launches MainActivity against
 * TestBackend, opens "我的" with loginScreen, and usually ticks the single agreement CheckBox before
 * starting a route. Results are checked on screen and through the request bodies TestBackend
 * recorded. wxRespIntent builds the intent that hands WeChat's answer to WXEntryActivity.
 */
package com.renmeza.shengxuebao

import android.Manifest
import android.content.pm.PackageInfo
import android.telephony.TelephonyManager
import android.widget.CheckBox
import android.widget.EditText
import com.renmeza.shengxuebao.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val backend = TestBackend()
    private val user = """{"uid":"u1","nickname":"小星","phone":"13800000000"}"""

    private fun loginScreen(): MainActivity = launch(backend).also { it.tap("我的") }

    /**
     * EditTexts are paired with values in view-tree order, and zip stops at the shorter side. Here
     * the first field gets the phone number and the second gets the code.
     */
    private fun MainActivity.fill(vararg values: String) =
        window.decorView.allViews().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }

    /**
     * single() fails the test if the screen has no CheckBox or more than one.
     */
    private fun MainActivity.tickAgreement() = window.decorView.allViews().filterIsInstance<CheckBox>().single().performClick()

    @Test
    fun phoneLoginAsksForTheAgreementThenKeepsTheSession() {
        backend.data("POST", "/api/v1/auth/app-phone-code", "{}")
        backend.data("POST", "/api/v1/auth/app-phone-login", """{"token":"t1","user":$user}""")
        val activity = loginScreen()
        activity.fill("13800000000", "123456")

        activity.tap("登录")
        assertEquals("请先勾选同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast())
        // No request to any /api/v1/auth path may be made until the agreement is ticked.
        assertTrue(backend.requests.none { it.path!!.startsWith("/api/v1/auth") })

        activity.tickAgreement()
        activity.tap("获取验证码")
        // The code request is sent off the main thread, so the test waits until the backend
        // records it before logging in.
        waitUntil("code sent") { backend.requests("POST", "/api/v1/auth/app-phone-code").isNotEmpty() }
        activity.tap("登录")
        activity.find("小星")
        val body = JSONObject(backend.bodyOf("POST", "/api/v1/auth/app-phone-login"))
        assertEquals("123456", body.getString("verification_code"))

        // A second launch without a session argument still shows the nickname, so the login must
        // have saved the session to preferences.
        launch(backend).apply { tap("我的") }.find("小星")
    }

    @Test
    fun wechatAnswerThroughWXEntryActivitySignsInAndAsksForAPhone() {
        backend.data("POST", "/api/v1/auth/app-wechat-login", """{"token":"t2","user":{"uid":"u2","nickname":"微信用户","phone":""}}""")
        // Registering a package named com.tencent.mm makes the app see WeChat as installed.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val activity = loginScreen()
        activity.tickAgreement()
        activity.tap("微信登录")
        // The WeChat request counts as sent once the activity has started another activity.
        waitUntil("WeChat request") { shadowOf(activity).nextStartedActivity != null }

        // Setting up WXEntryActivity with the answer intent delivers code wx-code-1. The already
        // running MainActivity is then expected to finish the login.
        Robolectric.buildActivity(WXEntryActivity::class.java, wxRespIntent(SendAuth.Resp().apply { code = "wx-code-1" })).setup()

        // The user comes back with an empty phone, so the phone-binding screen is expected.
        activity.find("绑定手机号")
        assertEquals("wx-code-1", JSONObject(backend.bodyOf("POST", "/api/v1/auth/app-wechat-login")).getString("auth_code"))
    }

    @Test
    fun alipayAnswerWithAnAuthCodeSignsInAndIsReported() {
        backend.data("POST", "/api/v1/auth/app-alipay-login", """{"token":"t3","user":$user}""")
        backend.data("POST", "/api/v1/auth/app-alipay-auth-result", "{}")
        val activity = loginScreen()

        // The result map is passed straight in. The auth_code value ALI-9 is taken from the
        // "result" string and sent as auth_code.
        activity.onAlipayAuthResult("target-1", mapOf("resultStatus" to "9000", "result" to "auth_code=ALI-9"), bind = false)

        activity.find("小星")
        assertEquals("ALI-9", JSONObject(backend.bodyOf("POST", "/api/v1/auth/app-alipay-login")).getString("auth_code"))
        // The report arrives after the login, possibly later, so the test polls for it instead of
        // reading it at once.
        waitUntil("report") { backend.requests("POST", "/api/v1/auth/app-alipay-auth-result").isNotEmpty() }
        val report = JSONObject(backend.bodyOf("POST", "/api/v1/auth/app-alipay-auth-result"))
        assertEquals("9000", report.getString("result_status"))
        assertEquals("com.renmeza.shengxuebao", report.getString("app_package_name"))
    }

    @Test
    fun oneTapUsesTheDeviceNumberOrSaysItIsUnavailable() {
        backend.data("POST", "/api/v1/auth/app-phone-onetap-login", """{"token":"t4","user":$user}""")
        val app = RuntimeEnvironment.getApplication()
        val activity = loginScreen()
        activity.tickAgreement()

        activity.tap("本机号码一键登录")
        // No phone-number permission has been granted yet, so OneTapNumberAuth answers with its
        // permission message.
        waitUntil("unavailable message") { ShadowToast.getTextOfLatestToast() == "未获得读取本机号码的权限，请使用短信验证码" }

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        // OneTapNumberAuth strips "+8613812345678" to the digits "8613812345678" and keeps the
        // last 11, "13812345678". These match 1 followed by ten digits and form the token that the
        // final assertion expects.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("+8613812345678")
        activity.tap("本机号码一键登录")
        waitUntil("one-tap sheet") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The positive button of the latest dialog confirms the number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        activity.find("小星")
        assertEquals("stub-onetap:13812345678", JSONObject(backend.bodyOf("POST", "/api/v1/auth/app-phone-onetap-login")).getString("token"))
    }

    @Test
    fun aRefusedTokenSignsOut() {
        // Only the overview call is refused, and the 401 answer carries its own message.
        backend.on("GET", "/api/v1/home/overview") { MockResponse().setResponseCode(401).setBody("""{"message":"登录已失效"}""") }
        // A stored session with token "stale" makes the app call the overview at start-up.
        val activity = launch(backend, session = UserSession("stale", UserProfile("u1", "小星", "", "13800000000", 1)))

        activity.find("获取验证码")
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        // After the refusal, the token is gone from the session preferences.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("sxb_android_session", 0).getString("token", null))
        // Signing out after a refused token sends no request to delete the current device session.
        assertTrue(backend.requests("DELETE", "/api/v1/user/device-sessions/current").isEmpty())
    }
}

/** An intent that WXEntryActivity's SDK accepts as WeChat's answer. */
fun wxRespIntent(resp: BaseResp): android.content.Intent {
    // The appid carried here has to match what WXEntryActivity's SDK expects for the answer to be
    // accepted.
    val content = "weixin://sendresp?appid=wx123"
    val sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT
    val pkg = "com.tencent.mm"
    // The checksum input is characters 1 to 8 of the content, SDK version, package and a fixed
    // suffix, joined in that order.
    val raw = (content + sdkVersion + pkg + "mMcShCsTr").substring(1, 9)
    // Each digest byte becomes two lowercase hex digits. The resulting string's bytes are stored
    // as the checksum extra.
    val md5 = MessageDigest.getInstance("MD5").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    return android.content.Intent(RuntimeEnvironment.getApplication(), WXEntryActivity::class.java).apply {
        // toBundle writes the answer's fields, such as the auth code, into the extras the SDK
        // reads.
        putExtras(android.os.Bundle().also { resp.toBundle(it) })
        putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        putExtra(ConstantsAPI.CONTENT, content)
        putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
        putExtra(ConstantsAPI.APP_PACKAGE, pkg)
        putExtra(ConstantsAPI.CHECK_SUM, md5.toByteArray())
    }
}
