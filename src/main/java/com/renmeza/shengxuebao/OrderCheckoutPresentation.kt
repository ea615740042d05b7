/*
 * Holds fixed strings and line limits for the checkout screen's payment options, purchase
 * agreement, pay button and customer-service contact.
 */
package com.renmeza.shengxuebao

object OrderCheckoutPresentation {
    const val wechatPaymentSubtitle = "跳转微信完成支付"
    const val alipayPaymentSubtitle = "跳转支付宝完成支付"
    /**
     * Int.MAX_VALUE leaves the text unlimited, so it wraps rather than being cut.
     */
    const val paymentMethodSubtitleMaxLines: Int = Int.MAX_VALUE
    const val agreementText =
        "我已阅读并同意《课程购买与服务协议》，知悉本课程为数字化内容服务，购买并开通后不支持退款，不可转让、转售或兑换现金。"
    const val agreementTextMaxLines: Int = Int.MAX_VALUE
    const val agreementDetailText =
        "知悉本课程为数字化内容服务，购买并开通后不支持退款，不可转让、转售或兑换现金。"
    /**
     * The pay label may wrap to two lines, with no ellipsis.
     */
    const val payButtonTextMaxLines = 2
    const val payButtonEllipsize = false
    const val customerServiceEmail = "support@mail.example"
    const val customerServiceText = "客服邮箱：support@mail.example"
}
