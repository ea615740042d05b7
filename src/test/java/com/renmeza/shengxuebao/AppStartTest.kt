/*
 * Drives MainActivity end to end under Robolectric against the mock backend. It covers the consent
 * gate, a forced update dialog, the home overview with its swipeable banner, the catalog with
 * search, and the catalog's realtime socket. Most tests launch the activity, find or tap views by
 * their text, and wait for requests or views to appear. The last test drives CatalogRealtimeClient
 * on its own and counts socket opens against closes.
 */
package com.renmeza.shengxuebao

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val backend = TestBackend()

    @Test
    fun consentBlocksTheTabsUntilAgreed() {
        // With consent = false the tab labels are absent and no home request has gone out; tapping
        // the agree button must unlock both.
        val activity = launch(backend, consent = false)
        assertFalse("首页" in activity.texts())
        assertTrue(backend.requests("GET", "/api/v1/home/overview").isEmpty())

        activity.tap("同意并进入")

        activity.find("首页")
        waitUntil("home request") { backend.requests("GET", "/api/v1/home/overview").isNotEmpty() }
    }

    @Test
    fun aForcedUpdatePromptCannotBeDismissed() {
        // A policy with force_update true and latest_build_number 9 must make the app show an
        // update dialog that cannot be closed.
        backend.data("GET", "/api/v1/app/share/config", """{"version_policies":{"android":{"latest_version_name":"2.0.0",
            "latest_build_number":9,"force_update":true,"store_url":"https://store.example/app"}}}""")
        val activity = launch(backend)
        waitUntil("update prompt") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        // Neither back nor the positive button may close the dialog; the positive button instead
        // starts an activity whose data is the store_url, and no visible negative button may
        // exist.
        dialog.onBackPressed()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertTrue(dialog.isShowing)
        assertEquals(null, dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.takeIf { it.visibility == View.VISIBLE })
        assertEquals("https://store.example/app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun homeShowsTheOverviewAndASwipeTurnsTheBanner() {
        // Banners arrive in reverse sort_order, so the one with sort_order 1 must be shown first
        // and the swipe must move to sort_order 2.
        backend.data("GET", "/api/v1/home/overview", """{"banners":[
            {"id":"b2","title":"暑期专业课","sort_order":2},{"id":"b1","title":"春季导学","sort_order":1}],
            "announcements":[{"id":"a1","title":"新课上线","content":"本周上新"}],"featured_videos":[$videoJson]}""")
        val activity = launch(backend)
        activity.find("新课上线")
        activity.find("走进计算机")
        // The banner title's view sits two levels below the FrameLayout that takes the swipe.
        val bannerHost = activity.find("春季导学").parent.parent as FrameLayout

        // A down at x 400 and an up at x 100, 80 ms later, is a 300 px leftward swipe; the test
        // expects it to show the next banner.
        bannerHost.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 40f, 0))
        bannerHost.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 100f, 40f, 0))
        idle()

        activity.find("暑期专业课")
        // The dot row hangs off the banner host's parent column: its second child is a FrameLayout
        // that wraps a LinearLayout with one dot per banner, and after the swipe only the second
        // dot is selected.
        val dots = ((bannerHost.parent as LinearLayout).getChildAt(1) as FrameLayout).getChildAt(0) as LinearLayout
        assertEquals(listOf(false, true), (0 until dots.childCount).map { dots.getChildAt(it).isSelected })
    }

    @Test
    fun catalogListsCategoriesAndVideosAndSearches() {
        catalogRoutes()
        backend.data("GET", "/api/v1/videos/search", """{"videos":[{"id":"v9","title":"数据结构入门","duration":600}]}""")
        val activity = launch(backend)
        activity.tap("课程")
        activity.find("计算机科学与技术（1）")
        activity.find("走进计算机")

        // The catalog holds exactly one EditText, the search box; the main looper clock is then
        // advanced 300 ms so a delayed search can run.
        activity.window.decorView.allViews().filterIsInstance<EditText>().single().setText("数据")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        activity.find("数据结构入门")
        // Exactly one search request is expected, and it must carry the typed keyword.
        assertEquals("数据", backend.requests("GET", "/api/v1/videos/search").single().requestUrl!!.queryParameter("keyword"))
    }

    @Test
    fun aRealtimeEventRefreshesTheCatalog() {
        catalogRoutes()
        // The socket sends a content.catalog.changed event as soon as it opens; the catalog must
        // then fetch categories again with refresh=1.
        backend.on("GET", "/api/v1/content/events") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"content.catalog.changed"}""")
                }
            })
        }
        val activity = launch(backend)
        activity.tap("课程")

        waitUntil("refreshed categories") {
            // Each poll advances the main looper by 100 ms so work posted from the socket thread
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            backend.requests("GET", "/api/v1/categories").any { it.requestUrl!!.queryParameter("refresh") == "1" }
        }
    }

    @Test
    fun aCatalogShownAgainKeepsTheOneSocketThatStopCloses() {
        // Opens and closes are counted on the server side; onClosing answers the client's close
        // with code 1000 so each close completes.
        val opened = AtomicInteger()
        val closed = AtomicInteger()
        backend.on("GET", "/api/v1/content/events") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened.incrementAndGet()
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    closed.incrementAndGet()
                }
            })
        }
        val reopens = CopyOnWriteArrayList<() -> Unit>()
        // Reconnect requests are collected instead of scheduled, so the test decides when a
        // reconnect delay has passed.
        val realtime = CatalogRealtimeClient(backend.baseUrl, scheduleReconnect = { reopens += it })
        realtime.start {}
        waitUntil("first socket") { opened.get() == 1 }

        // stop followed by start must close the first socket and open exactly one new one.
        realtime.stop()
        realtime.start {}
        waitUntil("second socket, first closed") { opened.get() == 2 && closed.get() == 1 }
        Thread.sleep(200) // lets the first socket's close reach the client
        reopens.forEach { it() } // the reconnect delay runs out
        realtime.stop()

        // Opens equal closes only if no reconnect fired above left a socket open after the final
        // stop.
        waitUntil("every socket closed") { closed.get() == opened.get() }
    }

    private fun catalogRoutes() {
        // One top category with one child; the catalog test expects the child's name shown with
        // its video_count in full-width parentheses.
        backend.data("GET", "/api/v1/categories", """{"categories":[{"id":"c1","name":"工学","video_count":1,
            "children":[{"id":"c11","name":"计算机科学与技术","video_count":1}]}]}""")
        backend.data("GET", "/api/v1/videos", """{"videos":[$videoJson]}""")
    }
}
