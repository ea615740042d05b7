/*
 * Maps numeric comment status codes to enum values, and any unknown code becomes Hidden.
 */
package com.renmeza.shengxuebao

enum class VideoCommentStatus(val value: Int) {
    Hidden(0),
    Visible(1),
    Pending(2),
    Rejected(3);

    companion object {
        fun from(value: Int): VideoCommentStatus =
            entries.firstOrNull { it.value == value } ?: Hidden
    }
}
