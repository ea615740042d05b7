package com.renmeza.shengxuebao

// 视频播放带权限信息。
data class VideoPlayInfo(
    val id: String,
    val categoryId: String,
    val categoryName: String,
    val title: String,
    val instructor: String,
    val description: String,
    val coverUrl: String,
    val videoUrl: String,
    val duration: Int,
    val viewCount: Int,
    val originalPrice: Int,
    val price: Int,
    val hasFullAccess: Boolean,
    val paywallRequired: Boolean,
    val paywallSec: Int,
    val favorited: Boolean,
    val liked: Boolean,
    val likeCount: Int,
    val commentCount: Int,
    val freeUnlock: FreeUnlockState? = null,
    val chapters: List<VideoChapter>
)
