/*
 * Serializable course order holding its items, integer amounts and string timestamps, which
 * default to empty.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CourseOrder(
    val id: String,
    val orderNo: String,
    val status: String,
    val payableAmount: Int,
    val provider: String,
    val items: List<OrderItem>,
    val totalAmount: Int = payableAmount,
    val creditAmount: Int = 0,
    val discountAmount: Int = 0,
    val paidAmount: Int = 0,
    val payChannel: String = "",
    val expiredAt: String = "",
    val createdAt: String = "",
    val paidAt: String = ""
) : Serializable
