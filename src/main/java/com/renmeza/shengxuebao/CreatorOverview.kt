/*
 * Serializable snapshot of a creator's earnings, sales, order and engagement totals as plain
 * integers.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CreatorOverview(
    val totalEarnings: Int,
    val pendingEarnings: Int,
    val paidEarnings: Int,
    val totalSales: Int,
    val totalOrderCount: Int,
    val totalViewCount: Int,
    val totalLikeCount: Int,
    val totalFavoriteCount: Int
) : Serializable
