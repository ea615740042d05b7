/*
 * Holds one partner's statement for a month as an immutable value, with nested channel splits,
 * payout records and order groups.
 */
package com.renmeza.shengxuebao

/**
 * Amounts are plain Ints, and nothing here ties totalAmount to the other two amounts.
 */
data class PartnerStatement(
    val id: String,
    val periodMonth: String,
    val statementNo: String,
    val partnerName: String,
    val creatorAmount: Int,
    val promoterAmount: Int,
    val totalAmount: Int,
    val status: String,
    val preferredPayoutChannel: String,
    val preferredPayoutChannelLabel: String,
    val channelSplits: List<StatementChannelSplit>,
    val payoutRecords: List<PartnerPayoutRecord>,
    val orderGroups: List<PartnerStatementOrderGroup>,
    val createdAt: String,
    val updatedAt: String,
)
