/*
 * Pairs an integer quota with a list of category strings.
 */
package com.renmeza.shengxuebao

data class QuestionRotationGroup(val quota: Int, val categories: List<String>)
