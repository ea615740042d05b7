/*
 * Serializable summary of a video for lists, with prices and counts but no video URL or access
 * flags; progressSec defaults to 0 when omitted.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class VideoSummary(
    val id: String,
    val categoryId: String,
    val categoryName: String,
    val videoType: Int,
    val title: String,
    val description: String,
    val coverUrl: String,
    val instructor: String,
    val tags: List<String>,
    val duration: Int,
    val originalPrice: Int,
    val price: Int,
    val viewCount: Int,
    val likeCount: Int,
    val progressSec: Int = 0
) : Serializable
