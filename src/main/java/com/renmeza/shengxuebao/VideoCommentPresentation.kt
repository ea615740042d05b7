/*
 * Turns comment records into views ready for display: a trimmed name and text, a one-character
 * initial, a like count clamped at zero with its label, and a time shown in Shanghai time.
 * Timestamps are tried first as zoned ISO-style values, then as Shanghai local times, and if none
 * parses the time text is empty. The shared formatters are locked on each use, and avatar colors
 * come from a fixed palette chosen by a sum of character codes.
 */
package com.renmeza.shengxuebao

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object VideoCommentPresentation {
    private val avatarColors = listOf(
        "#6DCB8D",
        "#6366F1",
        "#F59E0B",
        "#EF4444",
        "#8B5CF6",
        "#EC4899",
    )
    private val displayFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }
    /**
     * These are tried in order: X accepts Z or +08, XX accepts +0800, and XXX accepts +08:00. A
     * zone in the text overrides the UTC default.
     */
    private val parseFormatters = listOf(
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ssXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
    ).map { pattern ->
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
    /**
     * Values without a zone are read as Shanghai time. The seconds pattern is tried before the
     * minutes pattern, because the minutes pattern would also parse the start of a value that has
     * seconds and drop them.
     */
    private val localParseFormatters = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
    ).map { pattern ->
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
    }

    fun commentView(
        comment: VideoComment,
        fallbackName: String = "青云用户",
    ): VideoCommentView {
        val displayName = comment.nickname.trim().ifBlank { fallbackName }
        val content = comment.content.trim()
        val initial = displayName.firstOrNull()?.toString() ?: fallbackName.first().toString()
        // A negative count from the server is shown as 0, both in the label and in the field.
        val likeCount = comment.likeCount.coerceAtLeast(0)
        return VideoCommentView(
            id = comment.id,
            nickname = displayName,
            initial = initial,
            avatarUrl = comment.avatarUrl,
            content = content,
            timeText = formatTime(comment.createdAt),
            likeLabel = if (comment.liked) "已赞 $likeCount" else "点赞 $likeCount",
            liked = comment.liked,
            likeCount = likeCount,
        )
    }

    fun avatarColor(seed: String): String {
        val safeSeed = seed.ifBlank { "青云用户" }
        // For example, "ab" sums to 97 + 98 = 195, and 195 mod 6 = 3, which picks "#EF4444". Using
        // mod keeps the index non-negative even if the sum overflows.
        val score = safeSeed.fold(0) { acc, char -> acc + char.code }
        return avatarColors[score.mod(avatarColors.size)]
    }

    private fun formatTime(rawValue: String): String {
        val timestamp = parseEpochMs(rawValue) ?: return ""
        return synchronized(displayFormatter) {
            displayFormatter.format(Date(timestamp))
        }
    }

    private fun parseEpochMs(rawValue: String): Long? {
        if (rawValue.isBlank()) return null
        val value = rawValue.trim()
        // Fractional seconds before a zone are removed, so ":05.123+08:00" becomes ":05+08:00",
        // because the zoned patterns have no fraction field.
        val withoutFraction = value.replace(Regex("\\.\\d+(Z|[+-]\\d\\d:?\\d\\d)$"), "$1")
        for (formatter in parseFormatters) {
            parseWith(formatter, withoutFraction)?.let { return it }
        }

        val localValue = value.replace('T', ' ').replace(Regex("\\.\\d+$"), "")
        for (formatter in localParseFormatters) {
            parseWith(formatter, localValue)?.let { return it }
        }
        return null
    }

    private fun parseWith(formatter: SimpleDateFormat, value: String): Long? {
        // A parse failure becomes null, so the caller goes on to the next pattern.
        return runCatching {
            synchronized(formatter) {
                formatter.parse(value)?.time
            }
        }.getOrNull()
    }
}
