/*
 * Checks ApiClient against the local mock backend in three ways: error responses must turn into
 * exceptions that carry the server's own message, GET calls must carry their query and, when
 * given, a bearer token, and video summary and play replies must map duration, price and
 * free-unlock fields. Each test first registers routes on the backend rule, then calls the client
 * and asserts on its return value or on the requests the backend recorded.
 */
package com.renmeza.shengxuebao

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule
    val backend = TestBackend()
    /**
     * lazy defers reading backend.baseUrl until the first call inside a test, after the rule has
     * been applied.
     */
    private val api by lazy { ApiClient(backend.baseUrl) }

    @Test
    fun refusalsBecomeExceptionsWithTheServersMessage() {
        // Four refusal shapes are covered: a 401 with code and message, a 500 with only a message,
        // a refusal built by TestBackend.refuse, and a 400 whose message is written in unicode
        // escapes, which JSON parsing must turn into the same text asserted below.
        backend.on("GET", "/api/v1/user/orders") { MockResponse().setResponseCode(401).setBody("""{"code":401,"message":"登录已失效"}""") }
        backend.on("GET", "/api/v1/home/overview") { MockResponse().setResponseCode(500).setBody("""{"message":"服务繁忙"}""") }
        backend.on("POST", "/api/v1/auth/app-phone-code") { TestBackend.refuse("手机号不能为空") }
        backend.on("GET", "/api/v1/user/learning-summary") { MockResponse().setResponseCode(400).setBody("""{"message":"\u8bf7\u5148\u767b\u5f55"}""") }

        // The 401 must surface as ApiAuthExpiredException and still carry the server's message
        // text.
        val expired = assertThrows(ApiAuthExpiredException::class.java) { api.fetchOrders("t1") }
        assertEquals("登录已失效", expired.message)
        assertEquals("服务繁忙", assertThrows(ApiException::class.java) { api.fetchHomeOverview() }.message)
        assertEquals("手机号不能为空", assertThrows(ApiException::class.java) { api.sendPhoneCode("") }.message)
        assertEquals("请先登录", assertThrows(ApiException::class.java) { api.fetchMineStats("t1") }.message)
    }

    @Test
    fun getSendsItsQueryAndBearerToken() {
        backend.data("GET", "/api/v1/videos/search", """{"videos":[$videoJson]}""")
        backend.data("GET", "/api/v1/user/favorites", """{"videos":[]}""")

        // The keyword is passed with a space on each side, and the query assertion below expects
        // it trimmed.
        assertEquals("走进计算机", api.searchVideos(" 计算机 ").single().title)
        api.fetchFavoritesPage("tok")

        val search = backend.requests("GET", "/api/v1/videos/search").single()
        assertEquals("计算机", search.requestUrl!!.queryParameter("keyword"))
        // A search sends no Authorization header, while the favorites call sends "Bearer "
        // followed by the token it was given.
        assertEquals(null, search.getHeader("Authorization"))
        assertEquals("Bearer tok", backend.requests("GET", "/api/v1/user/favorites").single().getHeader("Authorization"))
    }

    @Test
    fun videoSummaryAndPlayInfoReadDurationPriceAndFreeUnlock() {
        // v1 has no price key, so its price comes from amount (500); v2 has price 0 next to amount
        // 500 and must keep 0, so an explicit zero price is not replaced by amount.
        backend.data("GET", "/api/v1/videos/v1", """{"id":"v1","duration":125,"amount":500}""")
        backend.data("GET", "/api/v1/videos/v2", """{"id":"v2","duration":60,"price":0,"amount":500}""")
        // The play reply nests free_unlock, whose remaining_count and can_unlock_current_video map
        // to remainingCount and canUnlockCurrentVideo.
        backend.data("GET", "/api/v1/videos/v1/play", """{"id":"v1","duration":300,"price":990,"paywall_required":true,"paywall_sec":30,
            "free_unlock":{"remaining_count":2,"can_unlock_current_video":true,"status_text":"可免费解锁 2 次"}}""")

        val summary = api.fetchVideo("v1")
        assertEquals(125, summary.duration)
        assertEquals(500, summary.price)
        assertEquals(0, api.fetchVideo("v2").price)
        val play = api.fetchVideoPlay("v1", "tok")
        assertEquals(300, play.duration)
        assertEquals(990, play.price)
        assertEquals(2, play.freeUnlock!!.remainingCount)
        assertTrue(play.freeUnlock!!.canUnlockCurrentVideo)
    }
}
