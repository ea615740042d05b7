/*
 * Builds the text of a shareable quiz-result poster from a QuizResult. from reads the first three
 * direction cards, falling back to the result's own title, second and third fields when a card or
 * its subject is missing. It takes up to three majors from the first card only. It shortens the
 * first profile paragraph through leadingSentences.
 */
package com.renmeza.shengxuebao

data class QuizPosterShareCopy(
    val badge: String,
    val title: String,
    val directionLine: String,
    val summary: String,
    val persona: String,
    val recommendedMajors: List<String>,
    val footer: String
) {
    companion object {
        fun from(result: QuizResult): QuizPosterShareCopy {
            val primaryCard = result.directionCards.firstOrNull()
            // A blank or missing subject on the first card falls back to the overall result title.
            val primary = primaryCard?.subject?.takeIf { it.isNotBlank() } ?: result.title
            val secondary = result.directionCards.getOrNull(1)?.title ?: result.second
            val tertiary = result.directionCards.getOrNull(2)?.title ?: result.third
            // Blank labels are dropped and duplicates removed before taking three, so the list may
            // be shorter or empty, as when no cards exist.
            val majors = primaryCard?.majorLinks
                ?.map { it.label }
                ?.filter { it.isNotBlank() }
                ?.distinct()
                ?.take(3)
                .orEmpty()
            return QuizPosterShareCopy(
                badge = "大学专业测评报告",
                title = "我的结果：${result.title}",
                directionLine = "主方向：$primary｜备选：$secondary、$tertiary",
                summary = result.summary,
                persona = leadingSentences(result.profileParagraphs.firstOrNull().orEmpty(), maxCount = 2),
                recommendedMajors = majors,
                footer = "扫码下载星帆学堂 App"
            )
        }

        private fun leadingSentences(value: String, maxCount: Int): String {
            val normalized = value.trim()
            if (normalized.isEmpty()) return ""
            // Split after sentence-ending punctuation, keeping the mark with its sentence.
            val parts = normalized
                .split(Regex("(?<=[。！？!?])"))
                .map(String::trim)
                .filter(String::isNotBlank)
                .take(maxCount)
            val text = parts.joinToString("")
            // For "甲。乙！丙。" with maxCount 2 this gives "甲。乙！"; when nothing survives, as with
            // maxCount 0, the trimmed input is returned.
            return text.ifBlank { normalized }
        }
    }
}
