/*
 * Holds the string fields needed to launch a payment. It is built from a string map in which each
 * missing key becomes an empty string, and isValid rejects the set when any field is blank.
 */
package com.renmeza.shengxuebao

/**
 * 调起微信支付所需的字段。
 */
data class WechatPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
) {
    /**
     * True only when all seven fields are nonblank, so Empty always reports false.
     */
    val isValid: Boolean
        get() = appId.isNotBlank()
            && partnerId.isNotBlank()
            && prepayId.isNotBlank()
            && packageValue.isNotBlank()
            && nonceStr.isNotBlank()
            && timeStamp.isNotBlank()
            && sign.isNotBlank()

    companion object {
        val Empty: WechatPayParams = WechatPayParams("", "", "", "", "", "", "")

        // Keys must match exactly, so a map holding "package" instead of "packageValue" yields an
        // empty packageValue and isValid false.
        fun from(values: Map<String, String>): WechatPayParams = WechatPayParams(
            appId = values["appId"].orEmpty(),
            partnerId = values["partnerId"].orEmpty(),
            prepayId = values["prepayId"].orEmpty(),
            packageValue = values["packageValue"].orEmpty(),
            nonceStr = values["nonceStr"].orEmpty(),
            timeStamp = values["timeStamp"].orEmpty(),
            sign = values["sign"].orEmpty(),
        )
    }
}
