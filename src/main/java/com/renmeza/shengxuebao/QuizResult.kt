/*
 * Read-only holder for a quiz outcome: its texts, paragraph and tag lists, direction cards and
 * major links, with data-class equality and copy.
 */
package com.renmeza.shengxuebao

data class QuizResult(
  val top: String,
  val second: String,
  val third: String,
  val title: String,
  val meta: String,
  val summary: String,
  val profileParagraphs: List<String>,
  val strengthText: String,
  val fitText: String,
  val strengthTags: List<String>,
  val fitTags: List<String>,
  val directionCards: List<QuizDirectionCard>,
  val relatedMajorLinks: List<QuizMajorLink>,
  val referenceNote: String
)
