/*
 * Turns a payment callback's error code and text into success and cancel flags plus a message to
 * show the user.
 */
package com.renmeza.shengxuebao

/**
 * 微信支付回调错误码的语义化包装。
 *
 * errCode == 0：支付成功；
 * errCode == -2：用户取消支付；
 * 其他错误码：支付未完成，errStr 非空时作为提示文案。
 */
data class WechatPayResult(
    val errCode: Int,
    val errStr: String?,
    val success: Boolean,
    val cancelled: Boolean,
    val userMessage: String,
) {
    companion object {
        fun from(errCode: Int, errStr: String?): WechatPayResult {
            // Order matters: codes -2 and 0 get fixed messages even when errStr is present. Other
            // codes use errStr only if it is nonblank, so from(-1, " ") gives the generic
            // incomplete message.
            val userMessage = when {
                errCode == -2 -> "已取消微信支付"
                errCode == 0 -> "微信支付成功"
                !errStr.isNullOrBlank() -> errStr
                else -> "微信支付未完成"
            }
            return WechatPayResult(
                errCode = errCode,
                errStr = errStr,
                success = errCode == 0,
                cancelled = errCode == -2,
                userMessage = userMessage,
            )
        }
    }
}
