/*
 * Result of a video unlock: whether it succeeded, its source and label, an optional expiry and the
 * remaining count.
 */
package com.renmeza.shengxuebao

data class FreeUnlockVideoResult(
    val unlocked: Boolean,
    val unlockSource: String,
    val unlockLabel: String,
    val accessExpiresAt: String?,
    val remainingCount: Int,
)
