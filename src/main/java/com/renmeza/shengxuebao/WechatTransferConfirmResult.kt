/*
 * Turns a WeChat response code and text into a result with flags and a message for the user.
 */
package com.renmeza.shengxuebao

data class WechatTransferConfirmResult(
    val errCode: Int,
    val errStr: String?,
    val success: Boolean,
    val cancelled: Boolean,
    val userMessage: String
) {
    companion object {
        // 0 = success, -2 = cancelled by the user
        fun from(errCode: Int, errStr: String?): WechatTransferConfirmResult {
            // Codes 0 and -2 always get fixed messages; any other code shows errStr if it has
            // non-blank text, else a fixed fallback.
            val message = when {
                errCode == 0 -> "已提交微信收款确认"
                errCode == -2 -> "已取消微信收款确认"
                !errStr.isNullOrBlank() -> errStr
                else -> "微信收款确认未完成"
            }
            return WechatTransferConfirmResult(
                errCode = errCode,
                errStr = errStr,
                success = errCode == 0,
                cancelled = errCode == -2,
                userMessage = message
            )
        }
    }
}
