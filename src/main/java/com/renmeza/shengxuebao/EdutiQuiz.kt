/*
 * Reads the quiz configuration JSON from the app's assets, builds an EdutiQuizData tree from it
 * and wraps that in an EdutiQuizEngine. loadEdutiQuizEngine is the entry point. Each private parse
 * function maps one JSON shape to one data class and calls the others for nested objects. The
 * nullable extensions turn any absent field into an empty map or list instead of throwing, so a
 * sparse file still parses.
 */
package com.renmeza.shengxuebao

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Works synchronously on the calling thread, and each call reads the asset again and builds a new
 * engine.
 */
fun loadEdutiQuizEngine(context: Context): EdutiQuizEngine {
    // The reader is closed by use before parsing. A missing asset throws IOException and malformed
    // text throws JSONException; both reach the caller.
    val rawJson = context.assets.open("eduti-quiz-data.json").bufferedReader().use { it.readText() }
    return EdutiQuizEngine(parseEdutiQuizData(JSONObject(rawJson)))
}

/**
 * When a scalar key is missing, a fixed default is used: no questionCount gives 15 and no
 * categoryScoreTarget gives 30.0.
 */
private fun parseEdutiQuizData(json: JSONObject): EdutiQuizData {
    return EdutiQuizData(
        questionCount = json.optInt("questionCount", 15),
        labels = json.optJSONObject("labels").toStringMap(),
        names = json.optJSONObject("names").toStringMap(),
        questionAnchorIds = json.optJSONArray("questionAnchorIds").toStringList(),
        questionRotationGroups = json.optJSONArray("questionRotationGroups").toObjectList { parseQuestionRotationGroup(it) },
        broadSignalWeights = json.optJSONObject("broadSignalWeights").toDoubleMap(),
        broadContributionCap = json.optInt("broadContributionCap", 15),
        categoryScoreTarget = json.optDouble("categoryScoreTarget", 30.0),
        majorPools = json.optJSONObject("majorPools").toStringListMap(),
        majorAliasMap = json.optJSONObject("majorAliasMap").toStringMap(),
        archetypes = json.optJSONObject("archetypes").toObjectMap { parseQuizArchetype(it) },
        scaleAnswerOptions = json.optJSONArray("scaleAnswerOptions").toObjectList { parseScaleAnswerOption(it) },
        questionConfigs = json.optJSONArray("questionConfigs").toObjectList { parseQuestionConfig(it) },
        strengthNarrativeMap = json.optJSONObject("strengthNarrativeMap").toStringMap(),
        sceneNarrativeMap = json.optJSONObject("sceneNarrativeMap").toStringMap(),
        profileDeepDiveMap = json.optJSONObject("profileDeepDiveMap").toStringMap(),
    )
}

private fun parseQuestionRotationGroup(json: JSONObject): QuestionRotationGroup {
    return QuestionRotationGroup(
        quota = json.optInt("quota"),
        categories = json.optJSONArray("categories").toStringList(),
    )
}

/**
 * A missing profile is parsed from an empty JSONObject, so every archetype still gets a
 * QuizProfile, with empty strings for its texts.
 */
private fun parseQuizArchetype(json: JSONObject): QuizArchetype {
    return QuizArchetype(
        title = json.optString("title"),
        subject = json.optString("subject"),
        insight = json.optString("insight"),
        focus = json.optJSONArray("focus").toStringList(),
        environments = json.optJSONArray("environments").toStringList(),
        profile = parseQuizProfile(json.optJSONObject("profile") ?: JSONObject()),
    )
}

private fun parseQuizProfile(json: JSONObject): QuizProfile {
    return QuizProfile(
        lead = json.optString("lead"),
        strength = json.optString("strength"),
        fit = json.optString("fit"),
        whyMajor = json.optString("whyMajor"),
    )
}

/**
 * A missing score is stored as NaN from optDouble, not as 0.
 */
private fun parseScaleAnswerOption(json: JSONObject): ScaleAnswerOption {
    return ScaleAnswerOption(
        value = json.optString("value"),
        title = json.optString("title"),
        score = json.optDouble("score"),
    )
}

private fun parseQuestionConfig(json: JSONObject): QuestionConfig {
    return QuestionConfig(
        id = json.optString("id"),
        prompt = json.optString("prompt"),
        broad = json.optJSONObject("broad").toDoubleMap(),
        majorBoosts = json.optJSONObject("majorBoosts").toDoubleMap(),
    )
}

/**
 * A non-numeric value is not dropped; optDouble turns it into NaN under its key.
 */
private fun JSONObject?.toDoubleMap(): Map<String, Double> {
    if (this == null) return emptyMap()
    return keys().asSequence().associateWith { key -> optDouble(key) }
}

private fun JSONObject?.toStringListMap(): Map<String, List<String>> {
    if (this == null) return emptyMap()
    return keys().asSequence().associateWith { key -> optJSONArray(key).toStringList() }
}

private fun <T> JSONObject?.toObjectMap(mapper: (JSONObject) -> T): Map<String, T> {
    if (this == null) return emptyMap()
    return keys().asSequence().mapNotNull { key ->
        optJSONObject(key)?.let { key to mapper(it) }
    }.toMap()
}

/**
 * Blank entries are removed after reading, so ["a", "", " "] yields ["a"] and result indexes may
 * not match the source.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList(length()) {
        repeat(length()) { index ->
            add(optString(index))
        }
    }.filter { it.isNotBlank() }
}

/**
 * Non-object elements are skipped, so the list can be shorter than the array, but order is kept.
 */
private fun <T> JSONArray?.toObjectList(mapper: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val items = mutableListOf<T>()
    for (index in 0 until length()) {
        optJSONObject(index)?.let { items.add(mapper(it)) }
    }
    return items
}
