/*
 * Describes one quiz link that targets either a major, which is the default, or a video. It
 * carries category and major aliases, video details such as instructor and cover, and online,
 * resolving and status fields.
 */
package com.renmeza.shengxuebao

data class QuizMajorLink(
    val backendId: String?,
    val targetType: QuizLinkTargetType = QuizLinkTargetType.Major,
    val label: String,
    val majorName: String,
    val categoryKey: String,
    val categoryName: String,
    val categoryAliases: List<String>,
    val majorAliases: List<String>,
    val videoTitle: String = "",
    val instructor: String = "",
    val categoryId: String = "",
    val coverUrl: String = "",
    val parentName: String?,
    val videoCount: Int?,
    val online: Boolean,
    val resolving: Boolean,
    val statusText: String,
) {
    companion object {
        /**
         * Builds a Video link from a VideoSummary. A blank title becomes one fixed text for both
         * label and majorName, while videoTitle keeps the raw title. The category name fills
         * categoryName and parentName. The link is online and not resolving, with no key, aliases
         * or count.
         */
        fun relatedVideo(video: VideoSummary) =
            QuizMajorLink(
                backendId = video.id,
                targetType = QuizLinkTargetType.Video,
                label = video.title.ifBlank { "AI专题课程" },
                majorName = video.title.ifBlank { "AI专题课程" },
                categoryKey = "",
                categoryName = video.categoryName,
                categoryAliases = emptyList(),
                majorAliases = emptyList(),
                videoTitle = video.title,
                instructor = video.instructor,
                categoryId = video.categoryId,
                coverUrl = video.coverUrl,
                parentName = video.categoryName,
                videoCount = null,
                online = true,
                resolving = false,
                statusText = "",
            )
    }
}
