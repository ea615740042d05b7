/*
 * One statement row per channel: key, label, order count and integer amount.
 */
package com.renmeza.shengxuebao

data class StatementChannelSplit(
  val channel: String,
  val channelLabel: String,
  val orderCount: Int,
  val amount: Int
)
