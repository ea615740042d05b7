/*
 * Passes one transfer-confirmation result to a waiting caller: begin registers a one-slot queue,
 * complete fills it once, and await waits for it with a timeout.
 */
package com.renmeza.shengxuebao

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object WechatTransferBridge {
    private val pending = AtomicReference<ArrayBlockingQueue<WechatTransferConfirmResult>?>(null)

    fun begin(): ArrayBlockingQueue<WechatTransferConfirmResult> {
        val queue = ArrayBlockingQueue<WechatTransferConfirmResult>(1)
        pending.set(queue)
        return queue
    }

    fun complete(result: WechatTransferConfirmResult) {
        // Taking and clearing in one step drops later callbacks and any callback with no begin.
        pending.getAndSet(null)?.offer(result)
    }

    fun await(queue: ArrayBlockingQueue<WechatTransferConfirmResult>, timeoutSeconds: Long): WechatTransferConfirmResult? {
        val result = queue.poll(timeoutSeconds, TimeUnit.SECONDS)
        // Leaves a newer begin's queue in place.
        pending.compareAndSet(queue, null)
        return result
    }
}
