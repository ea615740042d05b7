/*
 * Pairs a course order with its payment information as one result value.
 */
package com.renmeza.shengxuebao

data class PayOrderResult(
    val order: CourseOrder,
    val payment: PaymentInfo,
)
