/*
 * Drives the video screen against stubbed play, detail and comment routes. It checks play info and
 * chapters, the lock at the paywall second, a like that is still shown after reopening, and
 * comments that appear at once or wait for review. It also checks that a share link's invite token
 * is sent with the next phone login.
 */
package com.renmeza.shengxuebao

import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.VideoView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val backend = TestBackend()
    private val signedIn = UserSession("t1", UserProfile("u1", "小星", "", "13800000000", 1))
    private val comment = """{"id":"c1","nickname":"阿青","content":"讲得清楚","status":1,"like_count":2,"created_at":"2026-12-01T10:00:00+08:00"}"""

    init {
        // Paywall at 30 s in a 600 s video; the free chapter ends at 125 s, which appears as 02:05
        // with a preview tag.
        backend.data("GET", "/api/v1/videos/v1/play", """{"id":"v1","title":"走进计算机","instructor":"李老师","video_url":"/media/v1.mp4",
            "duration":600,"price":990,"paywall_required":true,"paywall_sec":30,"comment_count":1,
            "chapters":[{"chapter_no":1,"title":"专业概览","start_sec":0,"end_sec":125,"is_free_preview":true}]}""")
        backend.data("GET", "/api/v1/videos/v1", videoJson)
        backend.data("GET", "/api/v1/videos/v1/comments", """{"total":1,"comments":[$comment]}""")
    }

    private fun MainActivity.video(): VideoView = window.decorView.allViews().filterIsInstance<VideoView>().single()

    @Test
    fun thePlayerShowsThePlayInfoAndLocksAtThePaywallSecond() {
        backend.data("GET", "/api/v1/home/overview", """{"featured_videos":[$videoJson]}""")
        backend.data("POST", "/api/v1/user/likes/v1", """{"liked":true}""")
        val activity = launch(backend, session = signedIn)
        activity.tap("走进计算机")
        activity.find("1. 专业概览  02:05  试看")
        val video = activity.video()
        // The relative video_url must be resolved against the backend base URL.
        assertEquals("${backend.baseUrl}media/v1.mp4", shadowOf(video).videoURIString)

        // Seeking to 31 s, past the paywall, then advancing the looper 600 ms must pause playback
        // at 29 s, one second before the paywall, and show the preview-ended text.
        video.seekTo(31_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        activity.find("试看结束")
        assertEquals(29_000, video.currentPosition)
        assertFalse(video.isPlaying)
        // At least two play events are expected after the lock.
        waitUntil("play events") { backend.requests("POST", "/api/v1/videos/v1/play-events").size >= 2 }

        activity.tap("点赞 0")
        activity.find("已赞 1")
        // After going back and opening the video again, the like must still show a count of 1.
        activity.tap("‹ 返回")
        activity.tap("走进计算机")
        activity.find("已赞 1")
    }

    @Test
    fun aPostedCommentGoesOnTopAndAPendingOneWaitsForReview() {
        // The handler reads status on each request, so setting it to 2 later turns the next
        // comment pending; the reply id joins status and content.
        var status = 1
        backend.on("POST", "/api/v1/videos/v1/comments") { request ->
            val content = JSONObject(request.body.readUtf8()).getString("content")
            TestBackend.ok("""{"id":"c$status$content","nickname":"小星","content":"$content","status":$status,"created_at":"2026-12-02T10:00:00+08:00"}""")
        }
        val activity = launch(backend, session = signedIn) { it.data = Uri.parse("https://app-host.example/app/share/course?id=v1") }
        activity.tap("评论 1")
        activity.find("讲得清楚")

        activity.window.decorView.allViews().filterIsInstance<EditText>().single().setText("第一次看懂")
        activity.tap("发表")
        activity.find("第一次看懂")
        activity.find("评论 2")
        // The new comment must come before the older one in view order.
        assertEquals(listOf("第一次看懂", "讲得清楚"), activity.texts().filter { it == "第一次看懂" || it == "讲得清楚" })

        status = 2
        activity.window.decorView.allViews().filterIsInstance<EditText>().single().setText("加微信")
        activity.tap("发表")
        waitUntil("review notice") { ShadowToast.getTextOfLatestToast() == "评论已提交，审核通过后展示" }
        // A pending comment gets a review toast and must not be added to the list.
        assertFalse("加微信" in activity.texts())
    }

    @Test
    fun aLinkOpensItsVideoAndItsInviteReachesTheNextLogin() {
        backend.data("POST", "/api/v1/auth/app-phone-login", """{"token":"t9","user":{"uid":"u9","nickname":"新同学","phone":"13900000000"}}""")
        // Not signed in: the link opens v1, and INV-9 must be kept until the login request sends
        // it as invite_token.
        val activity = launch(backend) { it.data = Uri.parse("https://app-host.example/app/share/course?id=v1&invite=INV-9") }
        activity.find("1. 专业概览  02:05  试看")

        activity.tap("‹ 返回")
        activity.tap("我的")
        activity.window.decorView.allViews().filterIsInstance<EditText>().zip(listOf("13900000000", "654321")).forEach { (field, value) -> field.setText(value) }
        // The login screen's single CheckBox is ticked before tapping login.
        activity.window.decorView.allViews().filterIsInstance<CheckBox>().single().performClick()
        activity.tap("登录")

        activity.find("新同学")
        assertEquals("INV-9", JSONObject(backend.bodyOf("POST", "/api/v1/auth/app-phone-login")).getString("invite_token"))
    }
}
