/*
 * Holds one course offer's prices, coverage flag and pending-order block; Serializable so the
 * whole object can be passed along.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CourseProduct(
    val id: String,
    val name: String,
    val scopeType: String,
    val targetName: String,
    val originalPrice: Int,
    val price: Int,
    val covered: Boolean,
    val pendingOrderBlocked: Boolean,
    val pendingOrderReason: String,
    val videoCount: Int = 0,
) : Serializable
