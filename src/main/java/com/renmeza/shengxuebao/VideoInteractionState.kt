/*
 * Folds server toggle results into a VideoPlayInfo by returning an updated copy.
 */
package com.renmeza.shengxuebao

import kotlin.ranges.coerceAtLeast

object VideoInteractionState {

    fun applyLikeResult(play: VideoPlayInfo, result: ToggleLikeResult): VideoPlayInfo {
        // The count moves only when the like state flips: not liked with 5 likes and a liked
        // result gives 6, while an unchanged state keeps 5, and the count never drops below 0.
        val delta = when {
            result.liked == play.liked -> 0
            result.liked -> 1
            else -> -1
        }
        return play.copy(
            liked = result.liked,
            likeCount = (play.likeCount + delta).coerceAtLeast(0),
        )
    }

    fun applyFavoriteResult(play: VideoPlayInfo, result: ToggleFavoriteResult): VideoPlayInfo =
        play.copy(favorited = result.favorited)
}
