package com.renmeza.shengxuebao

internal enum class PayMethod(val value: String) {
    /**
     * Declared, but fromValue maps this value to the default instead.
     */
    WechatApp("wechat_app"),
    Alipay("alipay");

    companion object {
        fun default(): PayMethod = Alipay

        // Unknown values and WeChat fall back to the default method.
        fun fromValue(value: String): PayMethod =
            entries.firstOrNull { it.value == value }
                ?.takeIf { it != WechatApp }
                ?: default()
    }
}
