/*
 * Serializable value with required access data; the profile, creator, promoter and code parts may
 * each be null.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class PartnerDashboard(
    val access: PartnerAccess,
    val me: PartnerMe?,
    val creator: CreatorOverview?,
    val promoter: PromoterOverview?,
    val promoterCode: PromoterCode?
) : Serializable
