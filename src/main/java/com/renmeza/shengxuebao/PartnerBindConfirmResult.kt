/*
 * Partner name, mobile, status and role flags; not Serializable, so PageCache never writes it to
 * disk.
 */
package com.renmeza.shengxuebao

data class PartnerBindConfirmResult(
    val displayName: String,
    val realName: String,
    val mobile: String,
    val status: String,
    val hasCreatorRole: Boolean,
    val hasPromoterRole: Boolean,
    val settlementProfileCompleted: Boolean,
)
