/*
 * Groups payment fields, including a prepay id, an order string and WechatPayParams.
 */
package com.renmeza.shengxuebao

data class PaymentInfo(
    val mode: String,
    val provider: String,
    val message: String,
    val prepayId: String,
    val orderString: String,
    val wechatPay: WechatPayParams
)
