/*
 * Holds one payout entry as immutable values; only wechatTransfer may be null, and timestamps stay
 * plain strings.
 */
package com.renmeza.shengxuebao

data class PartnerPayoutRecord(
    val id: String,
    val channel: String,
    val channelLabel: String,
    val amount: Int,
    val status: String,
    val provider: String,
    val externalTxnNo: String,
    val wechatTransfer: WechatTransferInfo?,
    val failureReason: String,
    val paidAt: String,
    val createdAt: String,
)
