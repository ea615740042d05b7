/*
 * Groups the order and invoice pages, each with its own loading flag and error text.
 */
package com.renmeza.shengxuebao

data class InvoiceCenterData(
    val orders: OrderListPage?,
    val invoices: InvoiceListPage?,
    val ordersLoading: Boolean = false,
    val invoicesLoading: Boolean = false,
    val ordersError: String = "",
    val invoicesError: String = ""
)
