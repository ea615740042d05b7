/*
 * Serializable invoice carrying its title, email, status, amount and the orders it covers.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class InvoiceRecord(
    val id: String,
    val orderNo: String,
    val orderId: String,
    val amount: Int,
    val titleType: String,
    val titleName: String,
    val email: String,
    val status: String,
    val createdAt: String,
    val orders: List<InvoiceOrder>
) : Serializable
