/*
 * Diagnostic snapshot of an Alipay auth result; withAppInfo returns a copy tagged with package and
 * signature details.
 */
package com.renmeza.shengxuebao

data class AlipayAuthReport(
    val resultStatus: String,
    val memo: String,
    val resultLen: Int,
    val hasAuthCode: Boolean,
    val resultKeys: List<String>,
    val appInfo: AlipayAuthAppInfo? = null,
) {
    fun withAppInfo(appInfo: AlipayAuthAppInfo): AlipayAuthReport = copy(appInfo = appInfo)
}
