/*
 * Bundles free-unlock counts (granted, used, remaining, maximum) with the current video's unlock
 * state, source, label and display text.
 */
package com.renmeza.shengxuebao

data class FreeUnlockState(
    val grantedTotal: Int,
    val usedTotal: Int,
    val remainingCount: Int,
    val maxUnlockCount: Int,
    val currentVideoUnlocked: Boolean,
    val currentVideoUnlockSource: String,
    val currentVideoUnlockLabel: String,
    val canUnlockCurrentVideo: Boolean,
    val canEarnInviteReward: Boolean,
    val statusText: String,
)
