package com.renmeza.shengxuebao

/**
 * primaryQuestions defaults to zero when omitted.
 */
private data class CategoryEvidence(
    val primaryQuestions: Int = 0,
)
