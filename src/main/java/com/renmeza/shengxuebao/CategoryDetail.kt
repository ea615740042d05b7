/*
 * Serializable category content: an optional intro video plus the course video list.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CategoryDetail(
    val introVideo: VideoSummary?,
    val courseVideos: List<VideoSummary>,
) : Serializable
