/*
 * Pairs a duplicate-free recommended set with an ordered parentNames list.
 */
package com.renmeza.shengxuebao

internal data class RecommendedMajorContext(
  val recommended: Set<String>,
  val parentNames: List<String>
)
