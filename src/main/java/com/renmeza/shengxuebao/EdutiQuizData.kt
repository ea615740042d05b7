package com.renmeza.shengxuebao

/** 问答画像数据（labels/names/archetypes + config-driven questions）。 */
data class EdutiQuizData(
    val questionCount: Int,
    val labels: Map<String, String>,
    val names: Map<String, String>,
    val questionAnchorIds: List<String>,
    val questionRotationGroups: List<QuestionRotationGroup>,
    val broadSignalWeights: Map<String, Double>,
    val broadContributionCap: Int,
    val categoryScoreTarget: Double,
    val majorPools: Map<String, List<String>>,
    val majorAliasMap: Map<String, String>,
    val archetypes: Map<String, QuizArchetype>,
    val scaleAnswerOptions: List<ScaleAnswerOption>,
    val questionConfigs: List<QuestionConfig>,
    val strengthNarrativeMap: Map<String, String>,
    val sceneNarrativeMap: Map<String, String>,
    val profileDeepDiveMap: Map<String, String>
)
