/*
 * Quiz archetype with text fields, focus and environment lists, and a QuizProfile.
 */
package com.renmeza.shengxuebao

data class QuizArchetype(
    val title: String,
    val subject: String,
    val insight: String,
    val focus: List<String>,
    val environments: List<String>,
    val profile: QuizProfile
)
