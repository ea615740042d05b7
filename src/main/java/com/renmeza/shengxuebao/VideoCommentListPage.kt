/*
 * Pairs one page of comments with the total count reported for them.
 */
package com.renmeza.shengxuebao

data class VideoCommentListPage(
    val total: Int,
    val comments: List<VideoComment>,
)
