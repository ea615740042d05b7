/*
 * Pairs a feedback record's id with its status, both as plain strings.
 */
package com.renmeza.shengxuebao

data class FeedbackResult(
    val id: String,
    val status: String,
)
