/*
 * Two social sign-in choices; ordinals follow declaration order, Wechat first.
 */
package com.renmeza.shengxuebao

enum class SocialLogin { Wechat, Alipay }
