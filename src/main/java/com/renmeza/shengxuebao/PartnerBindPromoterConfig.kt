/*
 * Holds a promoter code with its discount and commission rates and a use cap.
 */
package com.renmeza.shengxuebao

data class PartnerBindPromoterConfig(
    val code: String,
    val discountRate: Double,
    val commissionRate: Double,
    val maxUses: Int
)
