/*
 * Serializable promoter code with discount and commission rates, a use cap and status.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class PromoterCode(
    val code: String,
    val discountRate: Double,
    val commissionRate: Double,
    val maxUses: Int,
    val status: Int
) : Serializable
