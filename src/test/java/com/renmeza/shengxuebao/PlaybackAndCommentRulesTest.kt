/*
 * Plain JVM checks, without Robolectric, of the pure rules in VideoPlaybackPresentation and
 * VideoCommentState: when the paywall fires and where preview playback is clamped, and how a
 * created comment or a like result is merged into a comment page.
 */
package com.renmeza.shengxuebao

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackAndCommentRulesTest {
    /**
     * Builds a VideoComment for video v1 by a fixed author, whose reply count equals the size of
     * the replies passed.
     */
    private fun comment(id: String, parentId: String? = null, status: VideoCommentStatus = VideoCommentStatus.Visible, replies: List<VideoComment> = emptyList()) =
        VideoComment(id, "v1", "u1", parentId, "阿青", "", "内容$id", status, 0, replies.size, false, replies, "")

    @Test
    fun thePaywallTriggersAtItsSecondOnceAndClampsBeforeIt() {
        // With the paywall at 30 s, 29 999 ms does not fire and 30 000 ms does; an existing lock
        // or a true first argument stops it firing.
        assertFalse(VideoPlaybackPresentation.shouldTriggerPaywall(false, true, 30, 29_999, alreadyLocked = false))
        assertTrue(VideoPlaybackPresentation.shouldTriggerPaywall(false, true, 30, 30_000, alreadyLocked = false))
        assertFalse(VideoPlaybackPresentation.shouldTriggerPaywall(false, true, 30, 40_000, alreadyLocked = true))
        assertFalse(VideoPlaybackPresentation.shouldTriggerPaywall(true, true, 30, 40_000, alreadyLocked = false))
        // The clamp sits one second before the paywall, so 30 gives 29 000 ms, and 0 gives 0
        // instead of a negative position.
        assertEquals(29_000L, VideoPlaybackPresentation.previewClampPositionMs(30))
        assertEquals(0L, VideoPlaybackPresentation.previewClampPositionMs(0))
        assertFalse(VideoPlaybackPresentation.shouldHoldPaywallLock(hasFullAccess = true, paywallRequired = true, alreadyLocked = true))
    }

    @Test
    fun createdCommentsGoOnTopOrUnderTheirParentAndPendingOnesAreLeftOut() {
        val page = VideoCommentListPage(1, listOf(comment("a")))
        // A Pending comment leaves the page untouched and must return the very same object.
        assertSame(page, VideoCommentState.applyCreatedComment(page, comment("p", status = VideoCommentStatus.Pending)))
        assertEquals(listOf("b", "a"), VideoCommentState.applyCreatedComment(page, comment("b")).comments.map { it.id })
        // A reply goes under its parent instead of on top and still raises total from 1 to 2;
        // detailCommentAfter then finds the parent holding it.
        val replied = VideoCommentState.applyCreatedComment(page, comment("r", parentId = "a"))
        assertEquals(2, replied.total)
        assertEquals(listOf("r"), replied.comments.single().replies.map { it.id })
        assertEquals("a", VideoCommentState.detailCommentAfter(replied, comment("r"))!!.id)
    }

    @Test
    fun aLikeResultReachesReplies() {
        val page = VideoCommentListPage(2, listOf(comment("a", replies = listOf(comment("r", parentId = "a")))))
        // The like result names a reply by id, so the update has to reach into nested replies.
        val liked = VideoCommentState.applyLikeResult(page, ToggleCommentLikeResult("r", liked = true, likeCount = 3))
        assertEquals(3, liked.comments.single().replies.single().likeCount)
        assertTrue(liked.comments.single().replies.single().liked)
    }
}
