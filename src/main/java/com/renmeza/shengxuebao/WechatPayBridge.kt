/*
 * Carries one payment result from the callback to a waiting caller. begin installs a capacity-one
 * queue, and complete takes and empties the slot, so only the first result is delivered. await
 * polls with a timeout and returns null when nothing arrives.
 */
package com.renmeza.shengxuebao

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 微信支付回调的单槽桥接。
 *
 * 1. 调用方先 [begin] 拿到一个 ArrayBlockingQueue；
 * 2. 支付结果到达后立刻 [complete]；
 * 3. 调用方用 [await] 阻塞等待结果。
 *
 * 同一时刻只保留一个进行中的支付请求，新的 [begin] 会替换之前的队列。
 */
internal object WechatPayBridge {
    private val pending = AtomicReference<ArrayBlockingQueue<WechatPayResult>?>(null)

    fun begin(): ArrayBlockingQueue<WechatPayResult> {
        val queue = ArrayBlockingQueue<WechatPayResult>(1)
        pending.set(queue)
        return queue
    }

    fun complete(result: WechatPayResult) {
        // offer on the capacity-one queue never blocks, and a result that arrives when no queue is
        // pending is discarded.
        pending.getAndSet(null)?.offer(result)
    }

    fun await(queue: ArrayBlockingQueue<WechatPayResult>, timeoutSeconds: Long): WechatPayResult? =
        queue.poll(timeoutSeconds, TimeUnit.SECONDS).also {
            // Resets the slot only if a later begin has not replaced this queue.
            pending.compareAndSet(queue, null)
        }
}
