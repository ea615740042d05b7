package com.renmeza.shengxuebao

object LoginFlowDecision {
    /**
     * A non-blank phone always goes to Profile; only Wechat or Alipay logins without a phone must
     * bind one.
     */
    fun afterLogin(phone: String, source: LoginSource): LoginDestination {
        return when {
            phone.trim().isNotBlank() -> LoginDestination.Profile
            source == LoginSource.Wechat || source == LoginSource.Alipay -> LoginDestination.BindPhone
            else -> LoginDestination.Profile
        }
    }
}
