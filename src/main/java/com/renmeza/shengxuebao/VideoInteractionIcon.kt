/*
 * Icons for like, favorite and share, with active variants only for like and favorite.
 */
package com.renmeza.shengxuebao

enum class VideoInteractionIcon {
    Like,
    LikeActive,
    Favorite,
    FavoriteActive,
    Share,
}
