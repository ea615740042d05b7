/*
 * Builds the title, description, link and image fields of a course share card from raw course and
 * learner data. Callers go through from, which trims each text input, swaps blank ones for fixed
 * fallback text, builds the share link with URL-encoded query values and picks invite or plain
 * wording. studyProgressText turns watched seconds and course length into one progress line.
 */
package com.renmeza.shengxuebao

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

data class CourseSharePayload(
    val title: String,
    val description: String,
    val webpageUrl: String,
    val coverUrl: String,
    val shareImageUrl: String,
    val categoryName: String,
    val instructor: String,
    val durationText: String,
    val courseIntro: String,
    val learnerName: String,
    val learnerAvatarUrl: String,
    val studyProgressText: String
) {
    companion object {
        private const val baseShareURL = "https://app-host.example/app/share/course"
        private const val baseShareImageURL = "https://app-host.example/app/assets/course-share-card.jpg"

        fun from(
            videoId: String,
            title: String,
            categoryName: String,
            instructor: String,
            duration: Int,
            coverUrl: String,
            courseIntro: String = "",
            learnerName: String = "",
            learnerAvatarUrl: String = "",
            studyProgressSec: Int = 0,
            inviteToken: String = "",
            invite: Boolean = false
        ): CourseSharePayload {
            val safeTitle = title.trim().ifBlank { "星河专业课程" }
            val safeCategory = categoryName.trim().ifBlank { "专业课程" }
            val safeInstructor = instructor.trim().ifBlank { "星河教研" }
            val durationText = durationText(duration)
            val safeCover = coverUrl.trim()
            val learnerFallback = learnerName.trim().ifBlank { "星河用户" }
            // The id is encoded even when empty, so id= is always in the link; invite= is appended
            // only for a non-blank token.
            val encodedId = URLEncoder.encode(videoId, StandardCharsets.UTF_8.name())
            val safeInvite = inviteToken.trim()
            val inviteQuery = if (safeInvite.isBlank()) {
                ""
            } else {
                "&invite=${URLEncoder.encode(safeInvite, StandardCharsets.UTF_8.name())}"
            }
            // Example: id "a b" and token "x" give ...?id=a+b&invite=x, because URLEncoder
            // form-encodes spaces as plus signs.
            val shareURL = "$baseShareURL?id=$encodedId$inviteQuery"
            // The invite flag only changes the title and description; the link carries a non-blank
            // token whatever the flag says.
            val shareTitle = if (invite) "邀请你来试看《$safeTitle》" else safeTitle
            val shareDescription = if (invite) {
                "通过链接下载注册后，一起试看这门专业课"
            } else {
                "$safeCategory · $safeInstructor · $durationText"
            }
            return CourseSharePayload(
                title = shareTitle,
                description = shareDescription,
                webpageUrl = shareURL,
                coverUrl = safeCover,
                // Falls back to the generic share card when the course has no cover
                shareImageUrl = safeCover.ifBlank { baseShareImageURL },
                categoryName = safeCategory,
                instructor = safeInstructor,
                durationText = durationText,
                courseIntro = courseIntro.trim().ifBlank { "适合用一节课快速了解专业方向、课程内容和学习路径。" },
                learnerName = learnerFallback,
                learnerAvatarUrl = learnerAvatarUrl.trim(),
                studyProgressText = studyProgressText(studyProgressSec, duration)
            )
        }

        private fun studyProgressText(seconds: Int, durationSec: Int): String {
            val safe = seconds.coerceAtLeast(0)
            // Negative seconds are clamped to zero and reported as not started.
            if (safe <= 0) return "刚开始学习这门课"
            // Any positive value under 60 seconds still reports one minute.
            val minutes = (safe / 60).coerceAtLeast(1)
            val base = if (minutes < 60) {
                "已学习 $minutes 分钟"
            } else {
                // Example: 3720 seconds is 62 minutes, shown as 1 hour and 2 minutes.
                val hours = minutes / 60
                val remainingMinutes = minutes % 60
                if (remainingMinutes == 0) "已学习 $hours 小时" else "已学习 $hours 小时 $remainingMinutes 分钟"
            }
            // Without a positive duration the percent is left out, which also avoids dividing by
            // zero.
            if (durationSec <= 0) return base
            // Example: 1800 of 3600 seconds gives 50; 30 of 6000 computes 0 but shows 1.
            val percent = ((safe * 100) / durationSec).coerceIn(1, 100)
            return "$base · 看了 $percent%"
        }
    }
}
