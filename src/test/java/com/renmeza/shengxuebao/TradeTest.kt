/*
 * Robolectric tests of buying and order management. One opens a shared course link, picks a
 * package, is stopped until the purchase agreement is ticked, then creates and pays an order and
 * lands on its detail page. The other lists orders with a running countdown and cancels one
 * through a confirmation dialog. The shared pending order expires one hour after the test starts.
 */
package com.renmeza.shengxuebao

import android.net.Uri
import android.widget.CheckBox
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TradeTest {
    @get:Rule
    val backend = TestBackend()
    private val signedIn = UserSession("t1", UserProfile("u1", "小星", "", "13800000000", 1))
    /**
     * An expiry one hour ahead keeps the countdown just under 01:00:00 when the list is shown.
     */
    private val expiry = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(System.currentTimeMillis() + 3_600_000))
    /**
     * A payable amount of 2490 is what appears as "¥24.90" on the pay button and in the list.
     */
    private val pending = """{"id":"o1","order_no":"SO1","status":"pending","payable_amount":2490,"total_amount":2990,"credit_amount":500,
        "expired_at":"$expiry","items":[{"id":"i1","product_name":"人工智能全包","scope_type":"major","payable_amount":2490}]}"""

    @Test
    fun buyingSendsCreateAndPayWithTheChosenMethodAndShowsTheOrderPending() {
        backend.data("GET", "/api/v1/videos/v1/play", """{"id":"v1","title":"走进计算机","price":990,"paywall_required":true,"paywall_sec":30}""")
        backend.data("GET", "/api/v1/trade/products", """{"products":[
            {"id":"p2","name":"专业包","scope_type":"major","target_name":"人工智能","price":2490,"original_price":2990,"video_count":3},
            {"id":"p1","name":"走进计算机","scope_type":"video","price":990}]}""")
        backend.data("POST", "/api/v1/trade/orders/preview", """{"product":{"id":"p2"},"total_amount":2990,"credit_amount":500,"payable_amount":2490,"scope_summary":"包含 3 节课程"}""")
        backend.data("POST", "/api/v1/trade/orders", pending)
        backend.data("POST", "/api/v1/trade/orders/o1/pay", """{"order":$pending,"payment":{"provider":"alipay","request_payment":{"order_string":"app_id=1&sign=x"}}}""")
        backend.data("GET", "/api/v1/user/orders/o1", pending)
        // The deep link's id=v1 opens course v1, and the app then loads its play data and
        // products.
        val activity = launch(backend, session = signedIn) { it.data = Uri.parse("https://app-host.example/app/share/course?id=v1") }
        val titles = listOf("走进计算机", "人工智能全包（3节课程）")
        titles.forEach { activity.find(it) }
        // After dropping the first matching text, the two titles must follow in this order. The
        // video product is listed first even though the backend returns the major package first.
        assertEquals(titles, activity.texts().filter { it in titles }.drop(1))

        activity.tap("人工智能全包（3节课程）")
        activity.find("已购课程抵扣")
        activity.tap("确认支付 ¥24.90")
        assertEquals("请先阅读并勾选《课程购买与服务协议》", ShadowToast.getTextOfLatestToast())
        // Without the agreement, no order is created at all.
        assertTrue(backend.requests("POST", "/api/v1/trade/orders").isEmpty())

        activity.window.decorView.allViews().filterIsInstance<CheckBox>().single().performClick()
        activity.tap("确认支付 ¥24.90")

        activity.find("订单详情")
        activity.find("待支付 · 订单号 SO1")
        // The order is created for p2, the package that was tapped.
        assertEquals("p2", JSONObject(backend.bodyOf("POST", "/api/v1/trade/orders")).getString("product_id"))
        // Alipay is sent as the pay method, and the pay reply's provider is alipay too.
        assertEquals("alipay", JSONObject(backend.bodyOf("POST", "/api/v1/trade/orders/o1/pay")).getString("pay_method"))
    }

    @Test
    fun theOrdersListShowsADecoratedOrderThatCanBeCancelled() {
        backend.data("GET", "/api/v1/user/orders", """{"total":1,"orders":[$pending]}""")
        // Cancelling returns the same order with only its status changed to cancelled.
        backend.data("POST", "/api/v1/trade/orders/o1/cancel", pending.replace("\"pending\"", "\"cancelled\""))
        val activity = launch(backend, session = signedIn)
        activity.tap("我的")
        activity.tap("我的订单")
        activity.find("人工智能全包")
        activity.find("¥24.90")
        // The countdown must read 00:5x:xx, which the one-hour expiry guarantees while the test
        // runs.
        assertTrue(activity.texts().any { Regex("00:5\\d:\\d\\d").matches(it) })

        activity.tap("待支付")
        activity.tap("取消订单")
        // Cancelling needs the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        activity.find("已取消 · 订单号 SO1")
        // Exactly one cancel request is sent.
        assertEquals(1, backend.requests("POST", "/api/v1/trade/orders/o1/cancel").size)
    }
}
