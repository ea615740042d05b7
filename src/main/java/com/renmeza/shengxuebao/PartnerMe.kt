/*
 * Serializable profile holding names, mobile, status text, both role flags and whether the
 * settlement profile is complete.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class PartnerMe(
    val displayName: String,
    val realName: String,
    val mobile: String,
    val status: String,
    val hasCreatorRole: Boolean,
    val hasPromoterRole: Boolean,
    val settlementProfileCompleted: Boolean
) : Serializable
