/*
 * Result of toggling a like on one comment: its id, liked state and count.
 */
package com.renmeza.shengxuebao

data class ToggleCommentLikeResult(
  val commentId: String,
  val liked: Boolean,
  val likeCount: Int
)
