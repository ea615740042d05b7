/*
 * Robolectric tests of the major-direction quiz. One test answers every question through the
 * screen and checks the result page and its links. The others call the quiz engine directly with
 * answer maps from answersLeaningTo. The UI test reads each question's id, number and prompt from
 * the engine and uses them to find the matching rows on screen, and it gets links from categories
 * and videos that TestBackend serves.
 */
package com.renmeza.shengxuebao

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule
    val backend = TestBackend()
    /**
     * This is loaded once per test instance from the application. The UI test builds its prompt
     * strings from it, so any text that differs from the screen makes find time out.
     */
    private val engine = loadEdutiQuizEngine(RuntimeEnvironment.getApplication())

    /** "scale_4" where a question leans to [category], else "scale_0". */
    private fun answersLeaningTo(category: String) = engine.questions.associate { question ->
        question.id to if (question.broad.maxBy { it.value }.key == category) "scale_4" else "scale_0"
    }

    @Test
    fun answeringEveryQuestionShowsTheResultAndResolvesItsLinks() {
        backend.data("GET", "/api/v1/categories", """{"categories":[{"id":"c1","name":"工学","video_count":2,
            "children":[{"id":"c11","name":"计算机科学与技术","video_count":2}]}]}""")
        backend.data("GET", "/api/v1/videos", """{"videos":[$videoJson]}""")
        val activity = launch(backend)
        activity.tap("测评")
        activity.tap("查看结果")
        // Before any answer, every number from 1 to 15 is listed, joined by "、", as in "第 1、2、…、15
        // 题".
        assertEquals("还有 15 题未作答：第 ${(1..15).joinToString("、")} 题", ShadowToast.getTextOfLatestToast())

        answersLeaningTo("engineering").forEach { (id, value) ->
            val prompt = engine.questions.first { it.id == id }.let { "${it.no}. ${it.prompt}" }
            // The prompt TextView's parent is expected to hold the option group as its second
            // child. Each option view carries its scale value, such as "scale_4", as its tag.
            val options = (activity.find(prompt).parent as ViewGroup).getChildAt(1) as ViewGroup
            (0 until options.childCount).map { options.getChildAt(it) }.first { it.tag == value }.performClick()
        }
        activity.tap("查看结果")

        activity.find("工程实践型")
        activity.find("主方向｜工程实践型")
        // The link names come from the backend data. The major is category c11's child name, and
        // the video is v1's title, each followed by " ›".
        activity.find("计算机科学与技术 ›")
        activity.find("走进计算机 ›")
    }

    @Test
    fun questionsAreAnchorsThenRotationGroupsInOrder() {
        // The list follows display order, not id order, so q6 and q8 come before q5 and q7. Even
        // so, no still runs from 1 to 15 in that order.
        assertEquals(listOf("q1", "q2", "q3", "q4", "q6", "q8", "q5", "q7", "q9", "q10", "q11", "q12", "q13", "q14", "q15"),
            engine.questions.map { it.id })
        assertEquals((1..15).toList(), engine.questions.map { it.no })
    }

    @Test
    fun aMissingAnswerGivesNoResult() {
        // Leaving out a single answer gives null, not a partial result.
        assertNull(engine.buildResult(answersLeaningTo("science") - "q13"))
    }

    @Test
    fun theTopCategoryFollowsStrongAnswers() {
        assertEquals("medicine", engine.buildResult(answersLeaningTo("medicine"))!!.top)
        val science = engine.buildResult(answersLeaningTo("science"))!!
        assertEquals("science", science.top)
        // Three direction cards come back, and only the first is marked primary.
        assertEquals(listOf(true, false, false), science.directionCards.map { it.isPrimary })
        assertEquals("校验中", science.directionCards.first().majorLinks.first().statusText)

        // A category that no question weighs scores nothing, so it cannot come first.
        val data = EdutiQuizEngine::class.java.getDeclaredField("data").apply { isAccessible = true }.get(engine) as EdutiQuizData
        val withUnweighted = EdutiQuizEngine(data.copy(labels = data.labels + ("unweighted" to "未计分方向")))
        assertEquals("science", withUnweighted.buildResult(answersLeaningTo("science"))!!.top)
    }

    @Test
    fun aliasedMajorBoostsMergeIntoTheirMajor() {
        val boosts = engine.questions.first { it.id == "q14" }.majorBoosts
        // The boost given to the alias is stored under the full major name with 0.8, and no entry
        // is left under the short name.
        assertEquals(0.8, boosts.getValue("计算机科学与技术"), 1e-9)
        assertFalse("计算机" in boosts)
    }
}
