/*
 * One page of video summaries with a total, made Java-serializable.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class VideoListPage(
    val total: Int,
    val videos: List<VideoSummary>,
) : Serializable
