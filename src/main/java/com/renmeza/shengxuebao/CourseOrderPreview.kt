/*
 * Serializable preview pairing one product with its total, credit, discount and payable amounts.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CourseOrderPreview(
    val product: CourseProduct,
    val totalAmount: Int,
    val creditAmount: Int,
    val discountAmount: Int,
    val payableAmount: Int,
    val scopeSummary: String
) : Serializable
