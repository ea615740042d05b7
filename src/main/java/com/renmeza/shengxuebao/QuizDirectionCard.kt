/*
 * Bundles one quiz direction's primary flag, focus points, suggested majors, summary and its
 * attached links.
 */
package com.renmeza.shengxuebao

data class QuizDirectionCard(
    val index: Int,
    val isPrimary: Boolean,
    val role: String,
    val category: String,
    val title: String,
    val subject: String,
    val focus: List<String>,
    val majors: List<String>,
    val summary: String,
    val majorLinks: List<QuizMajorLink>,
)
