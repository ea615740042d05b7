/*
 * Holds the display strings and flags that OrderPresentation.decorate derives from one order. It
 * does no formatting of its own, and an empty string in a text field means there is no value to
 * show.
 */
package com.renmeza.shengxuebao

internal data class OrderViewState(
    val title: String,
    val statusText: String,
    val statusClass: String,
    val canPay: Boolean,
    val isExpired: Boolean,
    val countdownText: String,
    val totalAmountText: String,
    val creditAmountText: String,
    val discountAmountText: String,
    val payableAmountText: String,
    val paidAmountText: String,
    val createdAtText: String,
    val expiredAtText: String,
    val paidAtText: String,
    val itemCountText: String,
    val hasCredit: Boolean,
    val hasDiscount: Boolean
)
