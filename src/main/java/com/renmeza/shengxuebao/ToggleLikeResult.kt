/*
 * Result of toggling a like: the new liked state plus a message.
 */
package com.renmeza.shengxuebao

data class ToggleLikeResult(
    val liked: Boolean,
    val message: String,
)
