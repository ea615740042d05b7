/*
 * Serializable snapshot of an invite: its discount rate, status, owner and eligibility flags.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

/**
 * Unless given, eligibleForDiscount takes the value of eligibleForFirstPaidOrder.
 */
data class InviteStatus(
    val hasInvite: Boolean,
    val discountRate: Double,
    val status: String,
    val ownerName: String,
    val eligibleForFirstPaidOrder: Boolean,
    val eligibleForDiscount: Boolean = eligibleForFirstPaidOrder,
    val discountExpiresAt: String = "",
    val useCount: Int = 0
) : Serializable
