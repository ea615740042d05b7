/*
 * Plain JVM tests of the trade rules, run without Robolectric: how products sort, how
 * OrderPresentation.decorate turns an order into countdown, status and amount texts, and how
 * PayMethod.fromValue maps strings. The two helpers build the fixtures with fixed amounts, so the
 * expected texts can be checked by hand.
 */
package com.renmeza.shengxuebao

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TradeRulesTest {
    /**
     * The id doubles as the name, and price and original price are the same.
     */
    private fun product(id: String, scope: String, price: Int) = CourseProduct(id, id, scope, "", price, price, false, false, "")

    private fun order(status: String, expiredAt: String = "") =
        CourseOrder("o1", "SO1", status, 990, "", emptyList(), totalAmount = 1490, creditAmount = 500, paidAmount = 0, expiredAt = expiredAt)

    @Test
    fun productsSortByScopeThenPrice() {
        val sorted = listOf(product("c", "category", 100), product("m2", "major", 300), product("v", "video", 900), product("m1", "major", 200), product("x", "other", 1))
            .sortedWith(ScopeThenPriceComparator(ScopeTypeRankComparator()))
        // Video comes first, then major sorted by price (200 before 300), then category, and the
        // unknown scope comes last.
        assertEquals(listOf("v", "m1", "m2", "c", "x"), sorted.map { it.id })
    }

    @Test
    fun aPendingOrderCountsDownUntilItExpires() {
        val now = 1_700_000_000_000L
        // 2023-11-14T22:13:20Z is 1_700_000_000_000 ms, so 3,725 s remain. That is 1 h 2 min 5 s,
        // giving "01:02:05".
        val live = OrderPresentation.decorate(order("pending", "2023-11-14T22:13:20Z"), nowEpochMs = now - 3_725_000)
        assertEquals("01:02:05", live.countdownText)
        assertTrue(live.canPay)
        // This expiry is one hour before now, and the fractional seconds are still parsed.
        val expired = OrderPresentation.decorate(order("pending", "2023-11-14T21:13:20.123Z"), nowEpochMs = now)
        assertEquals("已过期", expired.statusText)
        assertFalse(expired.canPay)
        // With no expiry, a pending order stays payable.
        assertTrue(OrderPresentation.decorate(order("pending")).canPay)
    }

    @Test
    fun amountsFallBackToPayableAndFlagCredit() {
        val paid = OrderPresentation.decorate(order("paid"))
        assertEquals("已支付", paid.statusText)
        // paidAmount is 0, so the 990 payable shows as "¥9.90". A credit of 500 sets hasCredit.
        assertEquals("¥9.90", paid.paidAmountText)
        assertTrue(paid.hasCredit)
        assertFalse(paid.hasDiscount)
        // The order has no items, so the generic title is used.
        assertEquals("支付商品", paid.title)
    }

    @Test
    fun payMethodComesBackFromItsOwnValue() {
        assertEquals(PayMethod.WechatApp, PayMethod.fromValue("wechat_app"))
        assertEquals(PayMethod.Alipay, PayMethod.fromValue("alipay"))
        // An unknown value such as "card" maps to Alipay.
        assertEquals(PayMethod.Alipay, PayMethod.fromValue("card"))
    }
}
