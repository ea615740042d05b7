/*
 * Carries one video comment's display fields, including its like state, like count and a prepared
 * like label.
 */
package com.renmeza.shengxuebao

data class VideoCommentView(
    val id: String,
    val nickname: String,
    val initial: String,
    val avatarUrl: String,
    val content: String,
    val timeText: String,
    val likeLabel: String,
    val liked: Boolean,
    val likeCount: Int,
)
