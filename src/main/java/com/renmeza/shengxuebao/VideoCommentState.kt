/*
 * Applies server results to a comment page held in memory and returns a new page each time. A
 * created comment is added only when it is visible. A reply goes under its matching top-level
 * parent, and any other comment goes to the front; in both cases the total grows by one. A like
 * result updates the matching comment at any depth.
 */
package com.renmeza.shengxuebao

object VideoCommentState {
    fun applyCreatedComment(
        page: VideoCommentListPage,
        comment: VideoComment,
    ): VideoCommentListPage {
        if (comment.status != VideoCommentStatus.Visible) return page

        // Only top-level items are searched for the parent id.
        if (!comment.parentId.isNullOrBlank()) {
            return page.copy(
                total = page.total + 1,
                comments = page.comments.map { item ->
                    if (item.id != comment.parentId) {
                        item
                    } else {
                        // Any earlier copy with the same id is removed first, so the reply appears
                        // once, at the end of the list.
                        val replies = item.replies.filterNot { it.id == comment.id } + comment
                        item.copy(replies = replies, replyCount = item.replyCount + 1)
                    }
                },
            )
        }

        return page.copy(
            total = page.total + 1,
            comments = listOf(comment) + page.comments.filterNot { it.id == comment.id },
        )
    }

    fun applyLikeResult(
        page: VideoCommentListPage,
        result: ToggleCommentLikeResult,
    ): VideoCommentListPage = page.copy(
        comments = page.comments.map { it.applyLikeResult(result) },
    )

    fun detailCommentAfter(
        page: VideoCommentListPage,
        comment: VideoComment,
    ): VideoComment? {
        // The top-level entry itself is preferred. Otherwise the top-level comment that holds it
        // as a reply is returned, or null if neither is on the page.
        page.comments.firstOrNull { it.id == comment.id }?.let { return it }
        return page.comments.firstOrNull { topLevel ->
            topLevel.replies.any { it.id == comment.id }
        }
    }

    private fun VideoComment.applyLikeResult(result: ToggleCommentLikeResult): VideoComment {
        val updated = if (id == result.commentId) {
            copy(
                likeCount = result.likeCount.coerceAtLeast(0),
                liked = result.liked,
            )
        } else {
            this
        }
        // Recurses into the replies, so a reply at any level below is also updated.
        if (updated.replies.isEmpty()) return updated
        return updated.copy(replies = updated.replies.map { it.applyLikeResult(result) })
    }
}
