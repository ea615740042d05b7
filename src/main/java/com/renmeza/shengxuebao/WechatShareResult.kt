/*
 * Maps a share callback's error code and text into success and cancel flags plus a message for the
 * user.
 */
package com.renmeza.shengxuebao

/**
 * 微信分享回调错误码的语义化包装。
 *
 * errCode == 0：分享完成；
 * errCode == -2：用户取消分享；
 * 其他错误码：分享未完成，errStr 非空时作为提示文案。
 */
internal data class WechatShareResult(
    val errCode: Int,
    val errStr: String?,
    val success: Boolean,
    val cancelled: Boolean,
    val userMessage: String,
) {
    companion object {
        fun from(errCode: Int, errStr: String?): WechatShareResult {
            // Codes -2 and 0 ignore errStr. For any other code a nonblank errStr is shown as is;
            // for example, from(-3, "network") yields message "network" with both flags false.
            val userMessage = when {
                errCode == -2 -> "已取消分享"
                errCode == 0 -> "已分享到微信"
                !errStr.isNullOrBlank() -> errStr
                else -> "微信分享未完成"
            }
            return WechatShareResult(
                errCode = errCode,
                errStr = errStr,
                success = errCode == 0,
                cancelled = errCode == -2,
                userMessage = userMessage,
            )
        }
    }
}
