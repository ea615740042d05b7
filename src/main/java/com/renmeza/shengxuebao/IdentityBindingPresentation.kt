/*
 * Holds stateless checks that decide whether an unbind action is offered and whether a phone value
 * is cleared afterwards.
 */
package com.renmeza.shengxuebao

object IdentityBindingPresentation {
    private val supportedUnbindProviders = setOf("phone", "wechat_app", "wechat_miniapp", "alipay_app")

    /**
     * Only true when all three hold, so a bound, unbindable provider outside the fixed set returns
     * false.
     */
    fun canShowUnbindAction(binding: IdentityBinding): Boolean {
        return binding.bound && binding.canUnbind && supportedUnbindProviders.contains(binding.provider)
    }

    fun shouldClearCachedPhoneAfterUnbind(provider: String): Boolean {
        // Trims first, so " phone " matches, but the comparison stays case-sensitive.
        return provider.trim() == "phone"
    }
}
