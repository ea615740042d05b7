/*
 * Result of toggling a favorite: the new favorited state plus a message.
 */
package com.renmeza.shengxuebao

data class ToggleFavoriteResult(
    val favorited: Boolean,
    val message: String,
)
