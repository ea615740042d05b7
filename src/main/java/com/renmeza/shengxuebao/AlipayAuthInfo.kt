/*
 * Holds an Alipay auth info string together with its target ID and app ID.
 */
package com.renmeza.shengxuebao

data class AlipayAuthInfo(
    val authInfo: String,
    val targetId: String,
    val appId: String,
)
