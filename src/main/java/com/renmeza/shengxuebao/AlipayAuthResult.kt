/*
 * Reads the string map returned by an Alipay auth call to pull out an auth code, build
 * AlipayAuthReport diagnostics and produce log and user-facing text. authCode checks direct keys
 * first, then searches the result payload in its raw and URL-decoded forms and one nested level.
 * report and debugSummary both call authCode, so their has-code flags always agree. No state is
 * kept between calls.
 */
package com.renmeza.shengxuebao

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object AlipayAuthResult {
    /**
     * Direct keys win in the listed order, so alipay_open_id is returned only when both auth code
     * keys are blank.
     */
    fun authCode(result: Map<String, String>): String {
        val direct = firstNotBlank(result["auth_code"], result["authCode"], result["alipay_open_id"])
        if (direct.isNotBlank()) return direct

        return authCodeFromPayload(result["result"].orEmpty())
    }

    /**
     * The payload appears only as its length, and resultKeys names only keys whose values are
     * non-blank, in sorted order.
     */
    fun report(result: Map<String, String>): AlipayAuthReport {
        val payload = result["result"].orEmpty()
        return AlipayAuthReport(
            resultStatus = result["resultStatus"].orEmpty(),
            memo = result["memo"].orEmpty(),
            resultLen = payload.length,
            hasAuthCode = authCode(result).isNotBlank(),
            resultKeys = result.filterValues { it.isNotBlank() }.keys.sorted(),
        )
    }

    fun report(status: String, memo: String): AlipayAuthReport = AlipayAuthReport(
        resultStatus = status,
        memo = memo,
        resultLen = 0,
        hasAuthCode = false,
        resultKeys = emptyList(),
    )

    fun report(status: String, memo: String, appInfo: AlipayAuthAppInfo): AlipayAuthReport =
        report(status, memo).withAppInfo(appInfo)

    /**
     * A blank status becomes unknown and a blank memo becomes empty; the payload is reported only
     * by length.
     */
    fun debugSummary(result: Map<String, String>): String {
        val status = result["resultStatus"].orEmpty().ifBlank { "unknown" }
        val memo = result["memo"].orEmpty().ifBlank { "empty" }
        val payload = result["result"].orEmpty()
        return "status=$status, memo=$memo, result_len=${payload.length}, has_auth_code=${authCode(result).isNotBlank()}"
    }

    /**
     * Listed statuses get fixed messages; any other status shows the memo, or text built from the
     * status code when the memo is blank.
     */
    fun userMessage(result: Map<String, String>): String {
        val status = result["resultStatus"].orEmpty()
        val memo = result["memo"].orEmpty()
        return when (status) {
            "6001" -> "已取消支付宝授权"
            "6002" -> ""
            "4000" -> "支付宝授权失败：请确认开放平台包名和应用签名 MD5 与当前 APK 一致"
            else -> if (memo.isBlank() || memo == "" || memo == "") {
                memo.ifBlank { "" + status }
            } else {
                memo
            }
        }
    }

    /**
     * Tries the payload as given, then once URL-decoded, and returns the first non-blank code; a
     * blank payload or no match gives an empty string.
     */
    private fun authCodeFromPayload(payload: String): String {
        if (payload.isBlank()) return ""

        fun fromRaw(raw: String): String {
            val values = parseKeyValues(raw)
            val direct = firstNotBlank(values["auth_code"], values["authCode"])
            if (direct.isNotBlank()) return direct

            // With no code at the top level, the result or token-response value is decoded and
            // parsed again, so codes nested one level deep are found.
            val resultValue = firstNotBlank(values["result"], values["alipay_open_auth_token_app_response"])
            if (resultValue.isBlank()) return ""

            val nested = parseKeyValues(resultValue.urlDecode())
            return firstNotBlank(nested["auth_code"], nested["authCode"])
        }

        listOf(payload, payload.urlDecode()).forEach { raw ->
            val code = fromRaw(raw)
            if (code.isNotBlank()) return code
        }
        return ""
    }

    /**
     * A piece with no equals sign, or one at index 0, is dropped; values are trimmed and
     * URL-decoded, and a repeated key keeps its last value because toMap overwrites.
     */
    private fun parseKeyValues(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()

        return raw
            .split(*charArrayOf())
            .mapNotNull { part ->
                val separator = part.indexOf('=')
                if (separator <= 0) return@mapNotNull null
                val key = part.substring(0, separator).trim()
                val value = part.substring(separator + 1).trim().trim(*charArrayOf())
                if (key.isBlank()) null else key to value.urlDecode()
            }
            .toMap()
    }

    private fun firstNotBlank(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }.orEmpty()

    /**
     * URLDecoder throws on malformed escapes; the input is then returned unchanged so parsing
     * continues.
     */
    private fun String.urlDecode(): String = try {
        URLDecoder.decode(this, StandardCharsets.UTF_8.name())
    } catch (e: Exception) {
        this
    }
}
