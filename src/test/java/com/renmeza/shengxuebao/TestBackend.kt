/*
 * Shared harness for the Robolectric tests. TestBackend is both the MockWebServer dispatcher and a
 * JUnit rule: tests register replies per method and path, every request is recorded, and unknown
 * routes get 404. launch writes consent and session preferences, then starts MainActivity with the
 * server's base URL. find, tap and waitUntil poll the main looper, since network answers return on
 * other threads.
 */
package com.renmeza.shengxuebao

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The one MockWebServer dispatcher that every test routes its answers through; as a rule it
 * destroys the activities a test launched, so no late answer reaches the next test.
 */
class TestBackend : Dispatcher(), TestRule {
    /**
     * The server starts only when baseUrl is first read.
     */
    val server = MockWebServer()
    /**
     * dispatch adds to this list on server threads while tests read it, so it needs a thread-safe
     * list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * launch adds every controller here so the rule can tear the activities down.
     */
    val launched = CopyOnWriteArrayList<ActivityController<MainActivity>>()

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            try {
                base.evaluate()
            } finally {
                // runCatching lets one failing teardown leave the others, and the server shutdown,
                // still running.
                launched.forEach { runCatching { it.pause().stop().destroy() } }
                runCatching { server.shutdown() }
            }
        }
    }
    /**
     * Calling on again for the same method and path replaces the earlier reply.
     */
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    val baseUrl: String by lazy {
        // The dispatcher is set before start, so even the first request is routed through this
        // class.
        server.dispatcher = this
        server.start()
        server.url("/").toString()
    }

    fun on(method: String, path: String, reply: (RecordedRequest) -> MockResponse) {
        routes["$method $path"] = reply
    }

    fun data(method: String, path: String, json: String) = on(method, path) { ok(json) }

    /**
     * Only the encoded path is compared, so a call to /api/v1/videos with a query string still
     * matches "/api/v1/videos".
     */
    fun requests(method: String, path: String): List<RecordedRequest> =
        requests.filter { it.method == method && it.requestUrl!!.encodedPath == path }

    /**
     * last() throws if nothing matched. readUtf8 drains the recorded Buffer, so a second read of
     * the same request returns an empty string.
     */
    fun bodyOf(method: String, path: String): String = requests(method, path).last().body.readUtf8()

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        // The key has the form "GET /api/v1/videos", the same form that on() stores.
        return routes["${request.method} ${request.requestUrl!!.encodedPath}"]?.invoke(request)
            ?: MockResponse().setResponseCode(404).setBody("""{"code":404,"message":"未找到"}""")
    }

    companion object {
        /**
         * Successful replies wrap the payload in the envelope with code 0 under data.
         */
        fun ok(json: String): MockResponse = MockResponse().setBody("""{"code":0,"message":"ok","data":$json}""")
        /**
         * A refusal is still HTTP 200, with code 40001 and null data. Because the message is
         * inserted unescaped, it must not contain quotes.
         */
        fun refuse(message: String): MockResponse = MockResponse().setBody("""{"code":40001,"message":"$message","data":null}""")
    }
}

/**
 * category_id c11 matches the child category that QuizTest serves, and a duration of 125 sits
 * alongside prices given in cents.
 */
const val videoJson = """{"id":"v1","category_id":"c11","category_name":"计算机类","title":"走进计算机","instructor":"李老师","duration":125,"price":990,"original_price":1990,"tags":["AI"],"cover_url":""}"""

/** Starts MainActivity as the launcher does, with consent given unless [consent] is false. */
fun launch(backend: TestBackend, consent: Boolean = true, session: UserSession? = null, configure: (Intent) -> Unit = {}): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // commit writes synchronously, so MainActivity sees the consent flag when it is created.
    app.getSharedPreferences("sxb_android_app_consent", 0).edit().putBoolean("privacy_accepted", consent).commit()
    if (session != null) {
        // The keys written here are the ones SignInTest later reads back ("token") after a
        // sign-out.
        app.getSharedPreferences("sxb_android_session", 0).edit()
            .putString("token", session.token).putString("uid", session.user.uid)
            .putString("nickname", session.user.nickname).putString("phone", session.user.phone).commit()
    }
    val intent = Intent(app, MainActivity::class.java).putExtra("api_base_url", backend.baseUrl)
    // configure runs before the activity is built. For example, TradeTest sets a deep-link data
    // URI here.
    configure(intent)
    // setup() takes the activity to resumed, and the controller is recorded for teardown.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { backend.launched += it }.get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds, for work that comes back from other threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    // 500 rounds of idling and 10 ms sleeps allow roughly five seconds or more before the
    // AssertionError.
    repeat(500) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/**
 * Lists the view first, then its children depth-first in child order, which is the order fill and
 * the checkbox helpers rely on.
 */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.textViews(): List<TextView> = allViews().filterIsInstance<TextView>()

/**
 * Only TextViews currently shown are listed, in tree order.
 */
fun MainActivity.texts(): List<String> = window.decorView.textViews().filter { it.isShown }.map { it.text.toString() }

fun MainActivity.find(text: String): TextView {
    waitUntil("\"$text\"") { window.decorView.textViews().any { it.isShown && it.text.toString() == text } }
    // If several shown views have the text, the first in tree order is returned.
    return window.decorView.textViews().first { it.isShown && it.text.toString() == text }
}

/** Clicks the view that handles a tap on [text]: the text itself or its nearest clickable parent. */
fun MainActivity.tap(text: String) {
    var view: View = find(text)
    // The walk stops at the first ancestor with a click listener, or at the root. If it reaches
    // the root, performClick there does nothing.
    while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
    view.performClick()
    // Idling lets the work posted by the click run before the caller's next step.
    idle()
}
