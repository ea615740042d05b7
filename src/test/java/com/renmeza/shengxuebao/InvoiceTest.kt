/*
 * Checks the invoice center: out of three orders, only the paid one with no invoice is offered,
 * and ticking it, filling the title and email and submitting must post an invoice request for that
 * order alone.
 */
package com.renmeza.shengxuebao

import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    @get:Rule
    val backend = TestBackend()

    /**
     * Each order pays 990, which the screen shows as ¥9.90, so amounts are in hundredths of the
     * currency unit.
     */
    private fun order(id: String, status: String) =
        """{"id":"$id","order_no":"SO-$id","status":"$status","payable_amount":990,"paid_amount":990,"items":[{"product_name":"课程$id"}]}"""

    @Test
    fun onlyPaidOrdersWithoutAnInvoiceAreOfferedAndTheTickedOnesAreSent() {
        // o2 already has invoice i1 and o3 is still pending, so both must be left out of the offer
        // list.
        backend.data("GET", "/api/v1/user/orders", """{"orders":[${order("o1", "paid")},${order("o2", "paid")},${order("o3", "pending")}]}""")
        backend.data("GET", "/api/v1/user/invoices", """{"invoices":[{"id":"i1","order_id":"o2","order_no":"SO-o2","amount":990,"title_name":"旧抬头","status":"issued"}]}""")
        backend.data("POST", "/api/v1/user/invoices", "{}")
        val activity = launch(backend, session = UserSession("t1", UserProfile("u1", "小星", "", "13800000000", 1)))
        activity.tap("我的")
        activity.tap("发票中心")
        activity.find("旧抬头")
        activity.find("课程o1 · ¥9.90 · SO-o1")

        // Each offered order is a CheckBox whose text joins product name, amount and order number
        // with middle dots.
        val offered = activity.window.decorView.allViews().filterIsInstance<CheckBox>()
        assertEquals(listOf("课程o1 · ¥9.90 · SO-o1"), offered.map { it.text.toString() })
        offered.single().performClick()
        // Fields are looked up by their hint, so the test does not depend on their order on
        // screen.
        val fields = activity.window.decorView.allViews().filterIsInstance<EditText>().associateBy { it.hint.toString() }
        fields.getValue("发票抬头").setText("张三")
        fields.getValue("接收邮箱").setText("a@b.example")
        activity.tap("提交开票申请")

        waitUntil("invoice request") { backend.requests("POST", "/api/v1/user/invoices").isNotEmpty() }
        val body = JSONObject(backend.bodyOf("POST", "/api/v1/user/invoices"))
        assertEquals("[\"o1\"]", body.getJSONArray("order_ids").toString())
        // No title type was picked, so personal is expected as the value sent.
        assertEquals("personal", body.getString("title_type"))
        assertEquals("张三", body.getString("title_name"))
    }
}
