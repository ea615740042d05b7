package com.renmeza.shengxuebao

object InvoicePresentation {

    /**
     * Returns paid orders that no invoice covers yet.
     */
    fun availableOrders(
        orders: OrderListPage,
        invoices: InvoiceListPage
    ): List<CourseOrder> {
        // An invoice without order entries counts as covering its own orderId
        val invoicedOrderIds = invoices.invoices.flatMap { invoice ->
            invoice.orders.map { it.orderId }.ifEmpty { listOf(invoice.orderId) }
        }.toSet()
        // Only an exact "paid" status qualifies, so any other status is excluded.
        return orders.orders.filter { it.status == "paid" && it.id !in invoicedOrderIds }
    }
}
