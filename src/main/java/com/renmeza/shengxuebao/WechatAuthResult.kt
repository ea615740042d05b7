/*
 * Turns an authorization callback's code, error code and error text into one result. A trimmed,
 * nonblank code with error code 0 succeeds; anything else carries a message the user can read.
 */
package com.renmeza.shengxuebao

/**
 * 微信授权 await 出来的结构化结果。
 *
 * 只有错误码为 [Success] 且授权码非空时才视为成功，其余一律带错误码和提示文案返回。
 */
internal data class WechatAuthResult(
    val authCode: String?,
    val status: Int,
    val message: String,
    val errorMessage: String?,
) {
    companion object {
        const val Success = 0
        const val UserCancel = -2

        fun from(code: String?, errCode: Int, errStr: String?): WechatAuthResult {
            // A null code becomes empty, so from(" abc ", 0, null) yields authCode "abc", while a
            // blank code with error code 0 falls through to the failure branch.
            val normalizedCode = code?.trim().orEmpty()
            if (errCode == Success && normalizedCode.isNotBlank()) {
                return WechatAuthResult(normalizedCode, errCode, errStr.orEmpty(), null)
            }

            // Blank error text is replaced by a default message, which embeds the error code
            // unless the code is UserCancel. The same text fills both message and errorMessage.
            val message = errStr.orEmpty().ifBlank { defaultMessage(errCode) }
            return WechatAuthResult(
                authCode = null,
                status = errCode,
                message = message,
                errorMessage = message,
            )
        }

        private fun defaultMessage(errCode: Int): String =
            if (errCode == UserCancel) {
                "微信授权已取消，请选择其他登录方式"
            } else {
                "微信授权失败，请稍后重试（$errCode）"
            }
    }
}
