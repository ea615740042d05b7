/*
 * Holds a partner's settlement details as a serializable value, with two derived read-only
 * properties.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class PartnerSettlementProfile(
    val realName: String,
    val mobile: String,
    val wechatOpenId: String,
    val wechatNickname: String,
    val wechatAvatarUrl: String,
    val alipayAccount: String,
    val alipayUserId: String,
    val accountName: String,
    val preferredChannel: String,
    val verificationStatus: String,
    val completed: Boolean,
) : Serializable {
    /**
     * Any value other than exactly ALIPAY_ACCOUNT, even blank or lowercase, gives the WeChat
     * label.
     */
    val payoutChannelLabel: String
        get() = if (preferredChannel == "ALIPAY_ACCOUNT") "支付宝收款" else "微信收款"

    /**
     * Falls back to alipayUserId when alipayAccount is empty or only whitespace.
     */
    val alipayIdentity: String
        get() = alipayAccount.ifBlank { alipayUserId }
}
