/*
 * Holds a question prompt with two string-keyed Double weight maps.
 */
package com.renmeza.shengxuebao

data class QuestionConfig(
    val id: String,
    val prompt: String,
    val broad: Map<String, Double>,
    val majorBoosts: Map<String, Double>
)
