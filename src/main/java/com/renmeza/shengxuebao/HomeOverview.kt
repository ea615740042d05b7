/*
 * Groups the banner, announcement and VideoSummary lists into one Serializable value.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class HomeOverview(
    val banners: List<HomeBanner>,
    val announcements: List<HomeAnnouncement>,
    val featuredVideos: List<VideoSummary>
) : Serializable
