/*
 * Turns a question bank and scale answers into a ranked interest profile with recommended majors,
 * then matches those majors against a catalog tree. The `questions` list is chosen once by
 * pickQuestions. buildResult needs an answer for each question and adds up per-category
 * contributions, weighted by anchor or auxiliary tier. It scales these against the best reachable
 * sum, damps weakly supported categories and ranks them. The top three categories drive direction
 * cards whose major links start as unresolved placeholders. resolveMajorLinks must then be called
 * with the catalog to fill ids, mark missing majors and add related majors.
 */
package com.renmeza.shengxuebao

class EdutiQuizEngine(private val data: EdutiQuizData) {
    val questionCount: Int get() = data.questionCount
    val options: List<ScaleAnswerOption> get() = data.scaleAnswerOptions

    /**
     * Computed on first access and then cached, so every buildResult call sees the same selection
     * and order; `no` is the 1-based position in that order.
     */
    val questions: List<QuizQuestion> by lazy {
        pickQuestions().mapIndexed { index, config ->
            QuizQuestion(
                id = config.id,
                no = index + 1,
                prompt = config.prompt,
                broad = config.broad,
                majorBoosts = normalizeMajorWeights(config.majorBoosts)
            )
        }
    }

    /**
     * Answers map question id to option value. Returns null when any selected question is
     * unanswered, when fewer than three categories exist, or when the top category has no
     * archetype.
     */
    fun buildResult(answers: Map<String, String>): QuizResult? {
        val selected = questions
        if (selected.any { answers[it.id] == null }) return null

        // Each accumulator starts with one entry per label key. Every key in a question's broad
        // map must be a label, since getValue below throws for any other key.
        val scores = categoryAccumulator { 0.0 }.toMutableMap()
        val contributionBuckets = categoryAccumulator { emptyList<Double>() }.toMutableMap()
        val categoryEvidence = categoryAccumulator { CategoryEvidence() }.toMutableMap()
        val categorySignals = categoryAccumulator { CategorySignal() }.toMutableMap()
        // Best-case capped sum per category, as if every question were answered at level 4; used
        // below as the denominator.
        val maxScores = calculateCategoryOpportunityMax(selected)

        selected.forEach { question ->
            val signalTier = questionSignalTier(question.id)
            // A tier missing from broadSignalWeights weighs 1.0.
            val signalWeight = data.broadSignalWeights[signalTier] ?: 1.0
            // Counted for every selected question whatever the answer, so primaryQuestions
            // measures how many questions lean mainly on this category.
            val primaryKey = questionPrimaryCategory(question)
            categoryEvidence[primaryKey] = categoryEvidence.getValue(primaryKey).copy(
                primaryQuestions = categoryEvidence.getValue(primaryKey).primaryQuestions + 1
            )
            val selectedValue = answers[question.id] ?: return@forEach
            val option = data.scaleAnswerOptions.firstOrNull { it.value == selectedValue } ?: return@forEach
            // The numeric level is encoded after the last underscore of the option value
            val optionScore = selectedValue.substringAfterLast("_").toDoubleOrNull() ?: 0.0

            // Each broad weight is multiplied by the option score and rounded; for example, weight
            // 0.8 with score 3.0 gives 2.4. Buckets store the tier-weighted value, while signals
            // keep the raw value.
            scaledMap(question.broad, option.score).forEach { (key, value) ->
                contributionBuckets[key] = contributionBuckets.getValue(key) + value * signalWeight
                // A strong hit needs level 3 or more and a scaled value of at least 2.0, while an
                // aux hit needs only 1.2. For example, weight 0.5 × score 3 = 1.5 counts on an aux
                // question but not on a strong one.
                categorySignals[key] = when (signalTier) {
                    "strong" -> categorySignals.getValue(key).let { current ->
                        current.copy(
                            strong = current.strong + value,
                            strongHits = current.strongHits + if (optionScore >= 3 && value >= 2.0) 1 else 0
                        )
                    }
                    "aux" -> categorySignals.getValue(key).let { current ->
                        current.copy(
                            aux = current.aux + value,
                            auxHits = current.auxHits + if (optionScore >= 3 && value >= 1.2) 1 else 0
                        )
                    }
                    else -> categorySignals.getValue(key).copy(weak = categorySignals.getValue(key).weak + value)
                }
                // Map keys are unique, so each question answered at level 3 or more adds at most
                // one primary hit, and only to its own primary category.
                if (key == primaryKey && optionScore >= 3.0) {
                    categorySignals[key] = categorySignals.getValue(key).let { current ->
                        current.copy(primaryHits = current.primaryHits + 1)
                    }
                }
            }
        }

        scores.keys.toList().forEach { key ->
            // A category that no selected question weighs has a max of 0 and scores 0, not NaN.
            val opportunityMax = maxScores[key]?.takeIf { it > 0 } ?: data.categoryScoreTarget
            // The same broadContributionCap is applied as in calculateCategoryOpportunityMax, so
            // both sides sum the same number of largest terms.
            val topContributionSum = topContributionSum(contributionBuckets[key].orEmpty())
            // For example, a top sum of 12 against an opportunity max of 16 with a target of 100
            // gives 75 before damping.
            val baseScore = topContributionSum / opportunityMax * data.categoryScoreTarget
            val signal = categorySignals[key] ?: CategorySignal()
            scores[key] = anchorAdjustedScore(baseScore, signal, categoryEvidence[key] ?: CategoryEvidence())
        }

        // Highest score first; equal scores fall back to alphabetical key order, so the ranking
        // does not depend on map order.
        val sorted = scores.entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
        // Fewer than three labels cannot fill the three ranked slots.
        if (sorted.size < 3) return null
        val top = sorted[0].key
        val second = sorted[1].key
        val third = sorted[2].key

        val arc = data.archetypes[top] ?: return null
        // Only the first three sorted entries are used for major scoring and direction cards.
        val majorScores = buildMajorScores(sorted, selected, answers)
        val directionCards = buildMajorDirections(sorted, majorScores)
        val title = data.names[top] ?: arc.title
        return QuizResult(
            top = top,
            second = second,
            third = third,
            title = title,
            meta = resultMetaText(top, second, third),
            summary = arc.insight,
            profileParagraphs = profileParagraphs(arc, top, second, third),
            strengthText = strengthText(top, arc),
            fitText = fitText(top, arc),
            strengthTags = arc.focus,
            fitTags = arc.environments,
            directionCards = directionCards,
            relatedMajorLinks = emptyList(),
            referenceNote = "本结果用于帮助你认识自己的兴趣倾向、学习方式和能力结构，只能作为专业探索时的参考线索，不能替代正式的志愿建议。真正做选择时，还需要结合成绩区间、选科要求、院校培养方案和当年招生政策等多方面因素一起判断。"
        )
    }

    /**
     * Returns a copy and leaves `result` unchanged. Call it after buildResult with the catalog
     * tree; each card link is looked up by category aliases and then by major aliases.
     */
    fun resolveMajorLinks(result: QuizResult, categories: List<CategoryNode>): QuizResult {
        // Matched links take the catalog's name and id. Unmatched links are cleared and marked as
        // not yet available. Neither case is left resolving.
        val directionCards = result.directionCards.map { card ->
            card.copy(majorLinks = card.majorLinks.map { link ->
                val parent = findCategory(categories, link)
                // Runs even when no parent matched, in which case every catalog category is
                // searched.
                val major = findMajor(categories, link, parent)
                if (major == null) {
                    link.copy(
                        backendId = null,
                        parentName = null,
                        online = false,
                        resolving = false,
                        statusText = "暂未上线"
                    )
                } else {
                    link.copy(
                        backendId = major.id,
                        label = major.name,
                        majorName = major.name,
                        parentName = parent?.name,
                        videoCount = major.videoCount,
                        online = true,
                        resolving = false,
                        statusText = ""
                    )
                }
            })
        }
        // Related links are built from the resolved cards, because they need the backend ids and
        // parent names filled in just above.
        val resolvedResult = result.copy(directionCards = directionCards)
        return resolvedResult.copy(relatedMajorLinks = resolveRelatedMajorLinks(resolvedResult, categories))
    }

    /**
     * Picks questions in three passes. Anchors come first, in anchor-list order; each rotation
     * group then takes the first unused question of its categories up to its quota; any remaining
     * slots are filled in config order. For example, with questionCount 10, four anchors and one
     * group of quota 3, three rotation picks are added and three slots are filled at the end.
     */
    private fun pickQuestions(): List<QuestionConfig> {
        val picked = mutableListOf<QuestionConfig>()
        val seen = mutableSetOf<String>()
        // Rejects null, already taken ids and anything past questionCount, so every pass can call
        // it freely.
        fun take(question: QuestionConfig?) {
            if (question == null || question.id in seen || picked.size >= data.questionCount) return
            picked.add(question)
            seen.add(question.id)
        }

        data.questionAnchorIds
            .mapNotNull { anchorId -> data.questionConfigs.firstOrNull { it.id == anchorId } }
            .forEach(::take)
        val byCategory = data.questionConfigs.groupBy { questionPrimaryCategory(it) }
        data.questionRotationGroups.forEach { group ->
            var quota = group.quota
            for (category in group.categories) {
                if (quota <= 0 || picked.size >= data.questionCount) break
                // A category with no unused question is skipped without spending quota, so the
                // quota moves on to later categories in the group.
                val candidate = byCategory[category]?.firstOrNull { it.id !in seen }
                if (candidate != null) {
                    take(candidate)
                    quota--
                }
            }
        }
        // coerceAtLeast keeps take's argument non-negative, because take rejects negative counts.
        return picked + data.questionConfigs.filterNot { it.id in seen }.take((data.questionCount - picked.size).coerceAtLeast(0))
    }

    /**
     * Folds alias names into their canonical major and sums the weights, keeping first-seen order;
     * for example, an alias weighted 0.3 and its canonical name weighted 0.5 merge to 0.8.
     */
    private fun normalizeMajorWeights(weights: Map<String, Double>): Map<String, Double> =
        weights.entries.fold(linkedMapOf()) { acc, (major, value) ->
            val canonical = data.majorAliasMap[major] ?: major
            acc[canonical] = rounded((acc[canonical] ?: 0.0) + value)
            acc
        }

    private fun scaledMap(weights: Map<String, Double>, score: Double): Map<String, Double> =
        weights.mapValues { rounded(it.value * score) }

    /**
     * The factory is called once per label key, so each category gets its own instance, which
     * matters for the mutable lists in calculateCategoryOpportunityMax.
     */
    private fun <T> categoryAccumulator(factory: (String) -> T): MutableMap<String, T> {
        val map = linkedMapOf<String, T>()
        data.labels.keys.forEach { key -> map[key] = factory(key) }
        return map
    }

    private fun questionSignalTier(questionId: String): String =
        if (questionId in data.questionAnchorIds) "strong" else "aux"

    /**
     * Scaling by 4 keeps the order of weights, so this is the category with the largest broad
     * weight. maxByOrNull keeps the first of equal maxima, and an empty broad map gives "other".
     */
    private fun questionPrimaryCategory(question: QuizQuestion): String =
        scaledMap(question.broad, 4.0).maxByOrNull { it.value }?.key ?: "other"

    private fun questionPrimaryCategory(question: QuestionConfig): String =
        scaledMap(question.broad, 4.0).maxByOrNull { it.value }?.key ?: "other"

    /**
     * Each question adds weight × 4 × tier weight to every category it weighs. For example, strong
     * weights of 1.0 and 0.5 with a strong tier weight of 1.2 give 4.8 and 2.4; with a cap of 1
     * the max is 4.8.
     */
    private fun calculateCategoryOpportunityMax(questions: List<QuizQuestion>): Map<String, Double> {
        val contributionLists = categoryAccumulator { mutableListOf<Double>() }
        questions.forEach { question ->
            val signalTier = questionSignalTier(question.id)
            val signalWeight = data.broadSignalWeights[signalTier] ?: 1.0
            data.labels.keys.forEach { key ->
                val value = (question.broad[key] ?: 0.0) * 4.0 * signalWeight
                if (value > 0) contributionLists[key]?.add(value)
            }
        }
        return contributionLists.mapValues { (_, values) -> rounded(topContributionSum(values)) }
    }

    /**
     * With a cap at or above the list size, every value is summed.
     */
    private fun topContributionSum(values: List<Double>): Double =
        values.sortedDescending().take(data.broadContributionCap).sum()

    // Damps a category score when it is backed by few strong anchor hits or little primary evidence
    private fun anchorAdjustedScore(
        score: Double,
        signals: CategorySignal,
        evidence: CategoryEvidence,
    ): Double {
        // Multiplier based on how many high answers back this category: three strong hits, or two
        // with a strong total of 8 or more, keep the full score; with no strong hit and fewer than
        // two aux hits, only 0.42 remains.
        val adjustment = when {
            signals.strongHits >= 3 -> 1.0
            signals.strongHits == 2 && signals.strong >= 8 -> 1.0
            signals.strongHits == 2 -> 0.9
            signals.strongHits == 1 -> 0.74
            signals.auxHits >= 2 -> 0.68
            else -> 0.42
        }
        // The evidence factor is 0.74 + 0.12 per primary question + 0.07 per primary hit, each
        // counted up to two and the total capped at 1. For example, one primary question with no
        // hit gives 0.86, and two with one hit would give 1.05, capped to 1.
        val adjusted = score * adjustment * minOf(
            1.0,
            minOf(evidence.primaryQuestions, 2) * 0.12 + 0.74 + minOf(signals.primaryHits, 2) * 0.07,
        )
        // Extra cut for a category that leans on a single primary question. For example, 80 with
        // one strong hit, one primary question and no hit gives 80 × 0.74 × 0.86 × 0.88 =
        // 44.80256, rounded to 44.8.
        var penalty = 1.0
        if (evidence.primaryQuestions == 1 && signals.primaryHits == 0) {
            penalty = 0.88
        } else if (evidence.primaryQuestions == 1 && signals.primaryHits == 1 && signals.strong < 10) {
            penalty = 0.94
        }
        return rounded(adjusted * penalty)
    }

    private fun buildMajorScores(
        sorted: List<Map.Entry<String, Double>>,
        selectedQuestions: List<QuizQuestion>,
        answers: Map<String, String>,
    ): Map<String, MutableMap<String, Double>> {
        // Only the top three categories get a map, and each is seeded from its major pool.
        val scoreByCategory = mutableMapOf<String, MutableMap<String, Double>>()
        // Per-rank multipliers; for example, a top score of 60 seeds every major in the top pool
        // with 69.0.
        val categoryWeights = listOf(1.15, 0.82, 0.66)
        sorted.take(3).forEachIndexed { index, (key, category) ->
            (data.majorPools[key] ?: emptyList()).forEach { major ->
                scoreByCategory.getOrPut(key) { linkedMapOf() }[major] =
                    (scoreByCategory[key]?.get(major) ?: 0.0) + rounded(category * categoryWeights[index])
            }
        }
        selectedQuestions.forEach { question ->
            val selectedValue = answers[question.id] ?: return@forEach
            val option = data.scaleAnswerOptions.firstOrNull { it.value == selectedValue } ?: return@forEach
            // A boosted major is added to every top-three pool containing it, so a major shared by
            // two pools gains in both.
            scaledMap(question.majorBoosts, option.score).forEach { (major, value) ->
                data.majorPools.forEach { (key, pool) ->
                    if (major in pool) {
                        // This return skips only the current pool, one outside the top three, so
                        // majors from lower-ranked categories gain nothing.
                        val current = scoreByCategory[key] ?: return@forEach
                        current[major] = (current[major] ?: 0.0) + value
                    }
                }
            }
        }
        return scoreByCategory
    }

    /**
     * Ranks every major in the pool, giving unscored majors 0; equal scores keep the pool's own
     * order through the stored index.
     */
    private fun rankedMajors(category: String, scoreByCategory: Map<String, Map<String, Double>>): List<String> {
        val pool = data.majorPools[category] ?: emptyList()
        return pool.mapIndexed { index, major ->
            RankedMajor(major, scoreByCategory[category]?.get(major) ?: 0.0, index)
        }
            .sortedWith(compareByDescending<RankedMajor> { it.score }.thenBy { it.index })
            .map { it.major }
    }

    private fun buildMajorDirections(
        sorted: List<Map.Entry<String, Double>>,
        scoreByCategory: Map<String, Map<String, Double>>,
    ): List<QuizDirectionCard> {
        val labels = listOf("主方向", "备选方向一", "备选方向二")
        // Categories without an archetype are dropped, so fewer than three cards may come back,
        // while index still reflects the category's rank.
        return sorted.take(3).mapIndexedNotNull { index, (key, _) ->
            val arc = data.archetypes[key] ?: return@mapIndexedNotNull null
            // The primary card shows four majors and four focus tags, and each alternate card
            // shows two of each.
            val recommended = rankedMajors(key, scoreByCategory).take(if (index == 0) 4 else 2)
            QuizDirectionCard(
                index = index,
                isPrimary = index == 0,
                role = labels[index],
                category = key,
                title = data.names[key] ?: arc.title,
                subject = arc.subject,
                focus = arc.focus.take(if (index == 0) 4 else 2),
                majors = recommended,
                summary = if (index == 0) listOf(arc.profile.lead, arc.profile.strength).joinToString(" ") else arc.profile.whyMajor,
                majorLinks = recommended.map { buildMajorLink(key, it) },
            )
        }
    }

    private fun resultMetaText(top: String, second: String, third: String): String {
        // A fixed phrase is stripped from the subject; a missing archetype leaves the main name
        // empty.
        val mainName = data.archetypes[top]?.subject.orEmpty().replace("方向主导", "")
        val secondName = data.names[second] ?: second
        val thirdName = data.names[third] ?: third
        return "主方向：$mainName · 备选方向：$secondName、$thirdName"
    }

    private fun profileParagraphs(arc: QuizArchetype, top: String, second: String, third: String): List<String> {
        val secondName = data.names[second] ?: second
        val thirdName = data.names[third] ?: third
        val supplement = (data.profileDeepDiveMap[top] ?: "") + " 同时，${secondName}和${thirdName}也会一起出现，这说明你不是只适合一条单线，而是在主方向之外，还带着两条可以继续延展和对照的补充线索。"
        // The supplement always contains its fixed sentence, so the filter can only remove a blank
        // lead.
        return listOf(arc.profile.lead, supplement).filter { it.trim().isNotEmpty() }
    }

    private fun strengthText(top: String, arc: QuizArchetype): String =
        (data.strengthNarrativeMap[top] ?: arc.profile.strength) +
            " 这类能力如果持续训练，通常会先在${arc.focus.take(2).joinToString("、")}这些地方稳定表现出来。"

    private fun fitText(top: String, arc: QuizArchetype): String =
        (data.sceneNarrativeMap[top] ?: arc.profile.fit) +
            " 当学习过程里同时包含${arc.environments.take(2).joinToString("、")}这些元素时，你一般会更容易进入状态。"

    /**
     * Builds a placeholder marked as resolving with no backend id; resolveMajorLinks later sets it
     * to online or unavailable.
     */
    private fun buildMajorLink(category: String, majorName: String): QuizMajorLink {
        val target = courseCategoryTarget(category, "${majorName}课程")
        return QuizMajorLink(
            backendId = null,
            label = majorName,
            majorName = target.majorName,
            categoryKey = target.categoryKey,
            categoryName = target.categoryName,
            categoryAliases = target.categoryAliases,
            majorAliases = target.majorAliases,
            parentName = null,
            videoCount = null,
            online = false,
            resolving = true,
            statusText = "校验中"
        )
    }

    private fun courseCategoryTarget(category: String, label: String): CourseCategoryTarget {
        val map = mapOf(
            "philosophy" to ("哲学" to listOf("哲学类")),
            "economics" to ("经济学" to listOf("经济学类")),
            "lawPolitics" to ("法学" to listOf("法学类")),
            "education" to ("教育学" to listOf("教育学类")),
            "communication" to ("文学" to listOf("中国语言文学类", "外国语言文学类", "新闻传播学类", "人文社科")),
            "historyCulture" to ("历史学" to listOf("历史学类", "人文社科")),
            "science" to ("理学" to listOf("理学类")),
            "engineering" to ("工学" to listOf("工学类")),
            "agriculture" to ("农学" to listOf("农学类")),
            "medicine" to ("医学" to listOf("医学类")),
            "management" to ("管理学" to listOf("管理学类")),
            "artCreative" to ("艺术学" to listOf("艺术学类")),
            "interdisciplinary" to ("交叉学科" to listOf("交叉学科类", "工学", "工学类")),
        )
        // Strips the suffix that buildMajorLink appended to the label.
        val majorName = label.replace("课程", "")
        // This one major name gets an extra alias when matched against the catalog.
        val majorAliases = if (majorName == "交叉工程类") listOf("交叉学科类") else emptyList()
        // An unknown category gives a blank name and no aliases; findCategory filters blanks, so
        // no parent can match.
        val target = map[category] ?: ("" to emptyList())
        return CourseCategoryTarget(
            categoryKey = category,
            majorName = majorName,
            majorAliases = majorAliases,
            categoryName = target.first,
            categoryAliases = target.second,
        )
    }

    private fun findCategory(categories: List<CategoryNode>, link: QuizMajorLink): CategoryNode? {
        // Names are compared both normalized and exactly; for example, a name with and without the
        // trailing 类 normalizes to the same key. The first catalog entry that matches wins.
        val aliases = (listOf(link.categoryName) + link.categoryAliases).filter { it.isNotBlank() }
        val aliasKeys = aliases.map { normalizeCategoryName(it) }
        return categories.firstOrNull { category ->
            normalizeCategoryName(category.name) in aliasKeys || category.name in aliases
        }
    }

    // Searches the matched parent category first, then every other category
    private fun findMajor(categories: List<CategoryNode>, link: QuizMajorLink, parent: CategoryNode?): CategoryNode? {
        val aliases = (listOf(link.majorName) + link.majorAliases).filter { it.isNotBlank() }
        val aliasKeys = aliases.map { normalizeCategoryName(it) }
        // The parent is excluded from the rest by id so it is not searched twice; the first
        // matching child wins.
        return (listOfNotNull(parent) + categories.filterNot { it.id == parent?.id }).firstNotNullOfOrNull { category ->
            category.children.firstOrNull { child ->
                normalizeCategoryName(child.name) in aliasKeys || child.name in aliases
            }
        }
    }

    /**
     * Collects sibling majors from the parents of the resolved recommendations, in parent order,
     * and returns at most RELATED_MAJOR_RECOMMEND_MAX of them.
     */
    private fun resolveRelatedMajorLinks(result: QuizResult, categories: List<CategoryNode>): List<QuizMajorLink> {
        val recommended = recommendedKeys(result)
        val seen = mutableSetOf<String>()
        val links = mutableListOf<QuizMajorLink>()

        fun pushRelatedMajor(child: CategoryNode, parentName: String) {
            // Only children with videos are suggested.
            if (child.videoCount <= 0) return
            val key = majorQueueKey(child)
            val normalizedName = normalizeCategoryName(child.name)
            // Skips blank keys, duplicates and majors already recommended by id or by normalized
            // name.
            if (key.isBlank() || key in seen || key in recommended.recommended || normalizedName in recommended.recommended) return
            seen.add(key)
            links += QuizMajorLink(
                backendId = child.id,
                label = child.name,
                majorName = child.name,
                categoryKey = "",
                categoryName = parentName,
                categoryAliases = emptyList(),
                majorAliases = emptyList(),
                parentName = parentName,
                videoCount = child.videoCount,
                online = true,
                resolving = false,
                statusText = ""
            )
        }

        recommended.parentNames.forEach { parentName ->
            val parent = categories.firstOrNull { normalizeCategoryName(it.name) == normalizeCategoryName(parentName) }
            // Unmatched parents and those whose categoryType is not "normal" add nothing.
            if (parent == null || parent.categoryType != "normal") return@forEach
            parent.children.forEach { child -> pushRelatedMajor(child, parent.name) }
        }
        return links.take(RELATED_MAJOR_RECOMMEND_MAX)
    }

    /**
     * Puts queue keys, backend ids and normalized names into one set so any form of a recommended
     * major can be excluded. Parent names are deduplicated by normalized form, keeping the first
     * spelling and its order.
     */
    private fun recommendedKeys(result: QuizResult): RecommendedMajorContext {
        val recommended = mutableSetOf<String>()
        val parentNames = mutableListOf<String>()
        val parentNameKeys = mutableSetOf<String>()
        result.directionCards.flatMap { it.majorLinks }.forEach { link ->
            val queueKey = majorQueueKey(link)
            if (queueKey.isNotBlank()) recommended += queueKey
            link.backendId?.takeIf { it.isNotBlank() }?.let { recommended += it }
            val normalizedName = normalizeCategoryName(link.majorName.ifBlank { link.label })
            if (normalizedName.isNotBlank()) recommended += normalizedName
            val parentName = link.parentName
            if (!parentName.isNullOrBlank()) {
                val normalizedParentName = normalizeCategoryName(parentName)
                if (normalizedParentName.isNotBlank() && parentNameKeys.add(normalizedParentName)) {
                    parentNames += parentName
                }
            }
        }
        return RecommendedMajorContext(recommended, parentNames)
    }

    /**
     * A resolved link is keyed by its backend id, and an unresolved one by its normalized major
     * name or label.
     */
    private fun majorQueueKey(link: QuizMajorLink): String =
        link.backendId?.takeIf { it.isNotBlank() } ?: normalizeCategoryName(link.majorName.ifBlank { link.label })

    /**
     * Uses the catalog id, falling back to the normalized name when the id is blank, matching the
     * link form above.
     */
    private fun majorQueueKey(category: CategoryNode): String =
        category.id.ifBlank { normalizeCategoryName(category.name) }

    /**
     * Removes all whitespace and one trailing 类, so "法学 类" and "法学" compare equal.
     */
    private fun normalizeCategoryName(value: String): String =
        value.replace(Regex("\\s+"), "").replace(Regex("类$"), "")

    /**
     * Rounds to two decimals; kotlin.math.round sends exact halves to the even neighbour.
     */
    private fun rounded(value: Double): Double = kotlin.math.round(value * 100) / 100

    /**
     * index is the major's position in its pool and breaks score ties.
     */
    private data class RankedMajor(val major: String, val score: Double, val index: Int)

    private data class CourseCategoryTarget(
        val categoryKey: String,
        val majorName: String,
        val majorAliases: List<String>,
        val categoryName: String,
        val categoryAliases: List<String>,
    )
}
