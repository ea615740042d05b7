/*
 * Decides, from a number-auth outcome's code and message, whether the authorization page should
 * close and what failure text to show. Both paths share the private already-open check: code
 * 600026, code 600002 with an auth-page mention, or an already-exists message.
 */
package com.renmeza.shengxuebao

object NumberAuthLifecycle {
    private const val AuthPageAlreadyOpenHint = "授权页正在打开，请先完成授权或返回后再试"

    fun shouldCloseAuthPage(
        success: Boolean,
        authPageOpened: Boolean,
        code: String,
        message: String,
    ): Boolean {
        // The page closes on success, once it has opened, or when the SDK reports one is already
        // up.
        return success || authPageOpened || isAuthPageAlreadyOpen(code, message)
    }

    fun friendlyFailureMessage(
        code: String,
        message: String,
    ): String {
        // A blank message is replaced by a default SMS-login hint before any matching.
        val safeMessage = message.ifBlank { "一键登录失败，请使用短信验证码" }
        return when {
            isAuthPageAlreadyOpen(code, safeMessage) -> AuthPageAlreadyOpenHint
            safeMessage.contains("AppID Secret", ignoreCase = true) ||
                safeMessage.contains("Secret", ignoreCase = true) ->
                "号码认证 SDK 密钥校验失败，请确认阿里云号码认证方案密钥、包名和签名"

            code == "700001" -> "请使用短信验证码绑定手机号"
            safeMessage.contains("蜂窝") ||
                safeMessage.contains("网络") -> safeMessage
            else -> safeMessage
        }
    }

    private fun isAuthPageAlreadyOpen(
        code: String,
        message: String,
    ): Boolean {
        return code == "600026" ||
            (code == "600002" && message.contains("授权页")) ||
            message.contains("授权页已存在") ||
            message.contains("不能再次拉起")
    }
}
