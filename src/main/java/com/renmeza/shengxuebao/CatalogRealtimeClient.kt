/*
 * Keeps a WebSocket open to the content events endpoint while started, and calls a callback
 * whenever a message carries the catalog-changed type. The started flag lets only one start open a
 * socket. stop clears the callback, then the flag, then closes. When the current socket fails or
 * closes while still started, the listener drops it and reconnect reopens it after a delay.
 */
package com.renmeza.shengxuebao

import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Regex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class CatalogRealtimeClient(
    private val baseUrl: String,
    private val client: OkHttpClient = defaultClient(),
    private val scheduleReconnect: ((() -> Unit) -> Unit)? = null,
) {
    @Volatile
    private var socket: WebSocket? = null
    @Volatile
    private var onCatalogChanged: (() -> Unit)? = null
    private val started = AtomicBoolean(false)

    fun start(onCatalogChanged: () -> Unit) {
        // The callback is set before the flag check, so a second start while running swaps the
        // callback without opening another socket.
        this.onCatalogChanged = onCatalogChanged
        if (!started.compareAndSet(false, true)) return
        openSocket()
    }

    fun stop() {
        // Cleared first so that messages arriving before the close reach no stale callback.
        onCatalogChanged = null
        if (!started.compareAndSet(true, false)) return
        socket?.close(1000, "catalog hidden")
        socket = null
    }

    private fun openSocket() {
        val request = Request.Builder()
            .url(eventUrl(baseUrl).toString())
            .build()
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (isCatalogChanged(text)) {
                        onCatalogChanged?.invoke()
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Reconnect only while started; stop clears the flag first, so its own close
                    // never reopens. The late end of a socket that a newer one replaced is ignored.
                    if (socket != null && socket !== webSocket) return
                    socket = null
                    if (started.get()) reconnect()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (socket != null && socket !== webSocket) return
                    socket = null
                    if (started.get()) reconnect()
                }
            },
        )
    }

    private fun reconnect() {
        // Re-checks started when it runs, since stop may come during the delay, and opens nothing
        // when a start in the meantime already has a socket.
        val reopen = { if (started.get() && socket == null) openSocket() }
        scheduleReconnect?.invoke(reopen) ?: Thread {
            Thread.sleep(reconnectDelayMillis)
            reopen()
        }.start()
    }

    companion object {
        private const val catalogChangedType = "content.catalog.changed"
        private const val reconnectDelayMillis = 3_000L

        fun eventUrl(baseUrl: String): URI = runCatching {
            val base = URI(baseUrl.trimEnd('/'))
            val scheme = if (base.scheme?.lowercase() == "http") "ws" else "wss"
            URI(
                scheme,
                base.userInfo,
                base.host,
                base.port,
                "/api/v1/content/events",
                null,
                null,
            )
        }.getOrThrow()

        /**
         * Searches for "type" : "content.catalog.changed" anywhere in the text, with any spacing
         * around the colon, rather than parsing JSON.
         */
        fun isCatalogChanged(payload: String): Boolean =
            Regex(""""type"\s*:\s*"${Regex.escape(catalogChangedType)}"""")
                .containsMatchIn(payload)

        /**
         * A read timeout of zero lets an idle socket stay open, while pings every 20 seconds keep
         * it alive.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
}
