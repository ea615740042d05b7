/*
 * One quiz question: id, number, prompt, and two string-to-double weight maps.
 */
package com.renmeza.shengxuebao

data class QuizQuestion(
    val id: String,
    val no: Int,
    val prompt: String,
    val broad: Map<String, Double>,
    val majorBoosts: Map<String, Double>
)
