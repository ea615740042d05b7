/*
 * One answer choice carrying a stored value, display title and numeric score.
 */
package com.renmeza.shengxuebao

data class ScaleAnswerOption(
  val value: String,
  val title: String,
  val score: Double
)
