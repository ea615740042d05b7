/*
 * Pairs an interaction button's label and hex color string with its icon.
 */
package com.renmeza.shengxuebao

data class VideoInteractionAction(
    val label: String,
    val textColor: String,
    val icon: VideoInteractionIcon,
)
