/*
 * Serializable promoter summary of earnings, bound and paid users, orders, GMV and discounts, all
 * Int.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class PromoterOverview(
    val totalEarnings: Int,
    val pendingEarnings: Int,
    val currentMonthEarnings: Int,
    val boundUserCount: Int,
    val paidUserCount: Int,
    val paidOrderCount: Int,
    val totalGMV: Int,
    val totalDiscountAmount: Int
) : Serializable
