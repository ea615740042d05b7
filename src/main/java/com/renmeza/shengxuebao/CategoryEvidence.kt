/*
 * Internal holder of a primary question count that defaults to zero.
 */
package com.renmeza.shengxuebao

internal data class CategoryEvidence(
    val primaryQuestions: Int = 0,
)
