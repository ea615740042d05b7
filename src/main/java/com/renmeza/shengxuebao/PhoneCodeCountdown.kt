/*
 * Pairs a deadline builder with a countdown reader that share one fixed duration.
 */
package com.renmeza.shengxuebao

/**
 * 统一的验证码倒计时：时长 60 秒，剩余秒数向上取整。
 */
object PhoneCodeCountdown {
    private const val DurationMillis = 60_000L

    fun remainingSeconds(deadlineMillis: Long, nowMillis: Long): Int {
        val remaining = deadlineMillis - nowMillis
        if (remaining <= 0L) return 0
        // Adding 999 rounds up: 1,001 ms left gives 2, exactly 1,000 gives 1.
        return ((remaining + 999L) / 1000L).toInt()
    }

    fun deadlineFrom(nowMillis: Long): Long = nowMillis + DurationMillis
}
