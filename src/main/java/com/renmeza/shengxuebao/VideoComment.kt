/*
 * Holds one comment on a video as the app receives it, with its status and nested replies of the
 * same type.
 */
package com.renmeza.shengxuebao

data class VideoComment(
    val id: String,
    val videoId: String,
    val userId: String,
    val parentId: String?,
    val nickname: String,
    val avatarUrl: String,
    val content: String,
    val status: VideoCommentStatus,
    val likeCount: Int,
    val replyCount: Int,
    val liked: Boolean,
    val replies: List<VideoComment>,
    val createdAt: String,
)
