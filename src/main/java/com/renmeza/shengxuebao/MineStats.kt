package com.renmeza.shengxuebao

import java.io.Serializable

/**
 * Counts from the learning summary; totalWatchSec is in seconds.
 */
data class MineStats(
    val purchasedVideos: Int,
    val favoriteVideos: Int,
    val historyVideos: Int,
    val totalWatchSec: Int,
) : Serializable
