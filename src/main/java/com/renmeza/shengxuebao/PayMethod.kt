package com.renmeza.shengxuebao

internal enum class PayMethod(val value: String) {
    WechatApp("wechat_app"),
    Alipay("alipay");

    companion object {
        fun default(): PayMethod = Alipay

        // Unknown values fall back to the default method.
        fun fromValue(value: String): PayMethod =
            entries.firstOrNull { it.value == value }
                ?: default()
    }
}
