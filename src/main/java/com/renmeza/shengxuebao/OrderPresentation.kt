/*
 * Converts a CourseOrder into an OrderViewState of display-ready text and flags, judged against a
 * clock the caller can pass in. decorate works out the pending and expired state from the status
 * and the parsed expiry time, then formats the money, countdown and timestamps through the private
 * helpers. Timestamps are parsed as ISO-8601 with zone offsets and shown in Asia/Shanghai time.
 * The shared SimpleDateFormat instances are not thread-safe, so every use locks on the instance.
 */
package com.renmeza.shengxuebao

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object OrderPresentation {
    private val displayFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }

    private val parseFormatters: List<SimpleDateFormat> = listOf(
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ssXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX"
    ).map { pattern -> SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    fun decorate(order: CourseOrder, nowEpochMs: Long = System.currentTimeMillis()): OrderViewState {
        val isPending = order.status == "pending"
        val expiredEpochMs = parseEpochMs(order.expiredAt)
        // Stays 0 when the order is not pending or the expiry can't be parsed, so such orders are
        // never marked expired; e.g. expiry 30 s ahead of now gives 30000.
        val remainingMs = if (isPending && expiredEpochMs != null) (expiredEpochMs - nowEpochMs) else 0L
        // An expiry equal to now already counts as expired.
        val isExpired = isPending && expiredEpochMs != null && remainingMs <= 0L
        val canPay = isPending && !isExpired
        // Branch order matters: a pending order past expiry takes the expired text before the
        // pending one, unknown statuses pass through as they are, and blank ones get the fallback.
        val statusText = when {
            isPending && isExpired -> "已过期"
            isPending -> "待支付"
            order.status == "paid" -> "已支付"
            order.status == "cancelled" -> "已取消"
            order.status == "closed" -> "已关闭"
            order.status == "expired" -> "已过期"
            else -> order.status.ifBlank { "未知" }
        }
        // Expired pending orders and every status except paid fall into "closed".
        val statusClass = when {
            order.status == "paid" -> "paid"
            isPending && !isExpired -> "pending"
            else -> "closed"
        }
        return OrderViewState(
            title = summarizeTitle(order.items),
            statusText = statusText,
            statusClass = statusClass,
            canPay = canPay,
            isExpired = isExpired,
            countdownText = when {
                !isPending -> ""
                isExpired -> "已过期"
                expiredEpochMs == null -> ""
                else -> countdownText(remainingMs)
            },
            totalAmountText = moneyTextFixed(order.totalAmount),
            creditAmountText = moneyTextFixed(order.creditAmount),
            discountAmountText = moneyTextFixed(order.discountAmount),
            payableAmountText = moneyTextFixed(order.payableAmount),
            paidAmountText = moneyTextFixed(order.paidAmount.takeIf { it > 0 } ?: order.payableAmount),
            createdAtText = formatTime(order.createdAt),
            expiredAtText = formatTime(order.expiredAt),
            paidAtText = formatTime(order.paidAt),
            itemCountText = order.items.size.toString(),
            hasCredit = order.creditAmount > 0,
            hasDiscount = order.discountAmount > 0
        )
    }

    /**
     * Negative cents are clamped to 0; e.g. 12345 gives ¥123.45.
     */
    fun moneyTextFixed(cents: Int): String = String.format("¥%.2f", (cents.coerceAtLeast(0) / 100.0))

    private fun summarizeTitle(items: List<OrderItem>): String {
        // A blank or missing first name uses the fallback; with 3 items the count is appended as
        // "… 等 3 件商品".
        val first = items.firstOrNull()?.productName?.takeIf { it.isNotBlank() } ?: "支付商品"
        return if (items.size > 1) "$first 等 ${items.size} 件商品" else first
    }

    private fun countdownText(remainingMs: Long): String {
        // Sub-second remainder is truncated and hours are not capped; e.g. 90061000 ms gives
        // "25:01:01".
        val totalSeconds = (remainingMs / 1000L).coerceAtLeast(0L)
        val h = totalSeconds / 3600L
        val m = (totalSeconds % 3600L) / 60L
        val s = totalSeconds % 60L
        return String.format("%02d:%02d:%02d", h, m, s)
    }

    private fun formatTime(value: String): String {
        val epochMs = parseEpochMs(value)
        // Blank or unparseable input yields an empty string.
        return if (epochMs == null) "" else synchronized(displayFormatter) { displayFormatter.format(Date(epochMs)) }
    }

    private fun parseEpochMs(value: String): Long? {
        if (value.isBlank()) return null
        // Strip fractional seconds before the zone suffix; the parse patterns don't accept them.
        val normalized = value.trim()
            .replace(Regex("\\.\\d+(Z|[+-]\\d\\d:?\\d\\d)$"), "$1")
        // Patterns are tried in order, and the first successful parse wins. Parse failures are
        // swallowed, so input that no pattern accepts returns null.
        for (formatter in parseFormatters) {
            val parsed = runCatching {
                synchronized(formatter) { formatter.parse(normalized)?.time }
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }
}
