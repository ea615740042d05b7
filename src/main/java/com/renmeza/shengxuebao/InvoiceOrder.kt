/*
 * Serializable order entry of an invoice; InvoicePresentation matches orderId against the orders'
 * ids.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class InvoiceOrder(
    val orderId: String,
    val orderNo: String,
    val amount: Int
) : Serializable
