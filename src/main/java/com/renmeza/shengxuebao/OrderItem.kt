/*
 * Describes one order line and is serializable, so it can be passed as a whole. totalAmount
 * defaults to payableAmount, so an item built without it reports equal amounts.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class OrderItem(
    val id: String,
    val productId: String,
    val productName: String,
    val scopeType: String,
    val payableAmount: Int,
    val targetName: String = "",
    val videoCount: Int = 0,
    val creditedVideoCount: Int = 0,
    val totalAmount: Int = payableAmount,
    val creditAmount: Int = 0,
    val scopeSummary: String = "",
) : Serializable
