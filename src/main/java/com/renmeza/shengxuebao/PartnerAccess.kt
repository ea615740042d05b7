/*
 * Partner role and permission flags; being Serializable, PageCache can persist it to disk.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class PartnerAccess(
    val hasPartner: Boolean,
    val hasCreatorRole: Boolean,
    val hasPromoterRole: Boolean,
    val canViewStatements: Boolean,
    val settlementProfileCompleted: Boolean,
) : Serializable
