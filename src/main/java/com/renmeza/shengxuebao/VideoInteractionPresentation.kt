/*
 * Maps the like, favorite and share button states to a label, color and icon each; an active like
 * or favorite gets its accent color and active icon, while the inactive state and share fall back
 * to the neutral color.
 */
package com.renmeza.shengxuebao

object VideoInteractionPresentation {
    /**
     * All three colors are hex strings in #RRGGBB form, stored in the text color field.
     */
    const val NeutralColor = "#111827"
    const val LikeColor = "#EF4444"
    const val FavoriteColor = "#D97706"

    fun like(liked: Boolean): VideoInteractionAction =
        VideoInteractionAction(
            label = if (liked) "已赞" else "点赞",
            textColor = if (liked) LikeColor else NeutralColor,
            icon = if (liked) VideoInteractionIcon.LikeActive else VideoInteractionIcon.Like,
        )

    fun favorite(favorited: Boolean): VideoInteractionAction =
        VideoInteractionAction(
            label = if (favorited) "已收藏" else "收藏",
            textColor = if (favorited) FavoriteColor else NeutralColor,
            icon = if (favorited) VideoInteractionIcon.FavoriteActive else VideoInteractionIcon.Favorite,
        )

    /**
     * Share has no toggled state, so it always returns the same neutral action.
     */
    fun share(): VideoInteractionAction =
        VideoInteractionAction(
            label = "分享",
            textColor = NeutralColor,
            icon = VideoInteractionIcon.Share,
        )
}
