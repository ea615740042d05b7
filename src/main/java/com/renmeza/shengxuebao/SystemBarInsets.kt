/*
 * System bar inset sizes for each edge; any omitted edge defaults to zero.
 */
package com.renmeza.shengxuebao

internal data class SystemBarInsets(
  val top: Int = 0,
  val bottom: Int = 0,
  val left: Int = 0,
  val right: Int = 0
)
