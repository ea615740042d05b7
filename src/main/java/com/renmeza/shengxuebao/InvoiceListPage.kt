/*
 * Serializable page holding an invoice total alongside the invoice records.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class InvoiceListPage(
    val total: Int,
    val invoices: List<InvoiceRecord>
) : Serializable
