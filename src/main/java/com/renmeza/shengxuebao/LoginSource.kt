package com.renmeza.shengxuebao

/**
 * LoginFlowDecision sends only Wechat and Alipay to phone binding when the phone is blank.
 */
enum class LoginSource {
    Phone,
    OneTapPhone,
    Wechat,
    Alipay
}
