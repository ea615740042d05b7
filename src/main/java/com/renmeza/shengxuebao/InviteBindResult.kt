/*
 * Pairs a bound flag with a discountRate Double, with no range enforced.
 */
package com.renmeza.shengxuebao

data class InviteBindResult(
    val bound: Boolean,
    val discountRate: Double
)
