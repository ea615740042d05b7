/*
 * Tells whether a quiz link points at a major or a video.
 */
package com.renmeza.shengxuebao

enum class QuizLinkTargetType {
    Major,
    Video,
}
