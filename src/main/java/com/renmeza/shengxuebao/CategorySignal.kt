/*
 * Three Double scores and three hit counts, all zero by default, kept internal to the module.
 */
package com.renmeza.shengxuebao

internal data class CategorySignal(
    val strong: Double = 0.0,
    val aux: Double = 0.0,
    val weak: Double = 0.0,
    val strongHits: Int = 0,
    val auxHits: Int = 0,
    val primaryHits: Int = 0
)
