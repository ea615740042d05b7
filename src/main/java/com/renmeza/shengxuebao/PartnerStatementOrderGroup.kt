/*
 * Holds one order's part in a partner statement: its amount, pay channel, item count and date.
 */
package com.renmeza.shengxuebao

data class PartnerStatementOrderGroup(
    val id: String,
    val orderNo: String,
    val payChannel: String,
    val productName: String,
    val partnerAmount: Int,
    val itemCount: Int,
    val bizDate: String,
)
