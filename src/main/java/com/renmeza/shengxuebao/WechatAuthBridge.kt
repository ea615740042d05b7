/*
 * Hands one authorization result from the callback thread to a blocked caller through a
 * capacity-one queue held in an atomic slot. begin must run before complete; if it has not,
 * complete finds the slot empty and the result is dropped.
 */
package com.renmeza.shengxuebao

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 微信授权回调的单槽桥接。
 *
 * 工作方式：
 * 1. 调用方先 [begin] 拿到一个 [ArrayBlockingQueue]。
 * 2. 授权结果到达后调用 [complete]，把结果投递给当前等待中的队列。
 * 3. 调用方用 [await] 阻塞等队列。
 *
 * 同一时刻只保留一个进行中的授权流程，新的 [begin] 会替换之前的队列。
 */
internal object WechatAuthBridge {
    private val pending = AtomicReference<ArrayBlockingQueue<WechatAuthResult>?>(null)

    fun begin(): ArrayBlockingQueue<WechatAuthResult> {
        val queue = ArrayBlockingQueue<WechatAuthResult>(1)
        pending.set(queue)
        return queue
    }

    fun complete(result: WechatAuthResult) {
        // getAndSet empties the slot atomically, so only the first complete after a begin delivers
        // a result.
        pending.getAndSet(null)?.offer(result)
    }

    fun await(queue: ArrayBlockingQueue<WechatAuthResult>, timeoutSeconds: Long): WechatAuthResult? =
        queue.poll(timeoutSeconds, TimeUnit.SECONDS).also {
            // Clears the slot only if it still holds this caller's queue, so a newer begin is left
            // in place.
            pending.compareAndSet(queue, null)
        }
}
