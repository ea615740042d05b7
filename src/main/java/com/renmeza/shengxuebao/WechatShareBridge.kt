/*
 * Passes a single share result from the callback to a blocked caller, keeping one pending queue at
 * a time. A newer begin replaces the slot, so complete then reaches only the newest queue.
 */
package com.renmeza.shengxuebao

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object WechatShareBridge {
    private val pending = AtomicReference<ArrayBlockingQueue<WechatShareResult>?>(null)

    fun begin(): ArrayBlockingQueue<WechatShareResult> {
        val queue = ArrayBlockingQueue<WechatShareResult>(1)
        pending.set(queue)
        return queue
    }

    fun complete(result: WechatShareResult) {
        // Taking the slot atomically means only the first complete delivers, and a result with no
        // pending queue is discarded.
        pending.getAndSet(null)?.offer(result)
    }

    fun await(queue: ArrayBlockingQueue<WechatShareResult>, timeoutSeconds: Long): WechatShareResult? =
        queue.poll(timeoutSeconds, TimeUnit.SECONDS).also {
            // Leaves the slot alone if another begin already replaced this queue.
            pending.compareAndSet(queue, null)
        }
}
