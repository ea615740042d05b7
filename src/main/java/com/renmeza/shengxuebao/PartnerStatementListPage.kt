/*
 * Pairs a separate total count with one page of partner statements.
 */
package com.renmeza.shengxuebao

data class PartnerStatementListPage(
    val total: Int,
    val statements: List<PartnerStatement>,
)
