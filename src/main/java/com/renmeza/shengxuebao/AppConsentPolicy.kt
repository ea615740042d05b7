/*
 * Gives the agreement reminder only when the login box is unchecked, and gates app entry on
 * privacy acceptance.
 */
package com.renmeza.shengxuebao

object AppConsentPolicy {
    private const val LoginAgreementMessage = "请先勾选同意《用户协议》和《隐私政策》"

    fun loginAgreementPrompt(agreementChecked: Boolean): String? {
        return if (agreementChecked) null else LoginAgreementMessage
    }

    fun canEnterApp(privacyAccepted: Boolean): Boolean = privacyAccepted
}
