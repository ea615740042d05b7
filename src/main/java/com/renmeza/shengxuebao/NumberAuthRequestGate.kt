/*
 * Allows only one number-auth request at a time: tryBegin atomically claims the flag, and callers
 * must call release afterwards.
 */
package com.renmeza.shengxuebao

import java.util.concurrent.atomic.AtomicBoolean

class NumberAuthRequestGate {
    private val active = AtomicBoolean(false)

    fun tryBegin(): Boolean {
        return active.compareAndSet(false, true)
    }

    fun release() {
        active.set(false)
    }
}
