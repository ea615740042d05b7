/*
 * Holds details of one transfer bill, including whether it still needs confirming.
 */
package com.renmeza.shengxuebao

data class WechatTransferInfo(
    val mchId: String,
    val appId: String,
    val packageInfo: String,
    val outBillNo: String,
    val transferBillNo: String,
    val state: String,
    val needsConfirm: Boolean
)
