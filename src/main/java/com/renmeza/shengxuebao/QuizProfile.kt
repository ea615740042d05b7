/*
 * Groups four text fields describing a quiz profile, with no behavior of its own.
 */
package com.renmeza.shengxuebao

data class QuizProfile(
    val lead: String,
    val strength: String,
    val fit: String,
    val whyMajor: String
)
