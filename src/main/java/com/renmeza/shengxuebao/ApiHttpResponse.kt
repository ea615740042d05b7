/*
 * Turns an HTTP status and body into the response's data object, or throws. dataOrThrow checks the
 * status first, then the numeric code in the JSON body. Every error text comes from errorMessage,
 * which reads the server's message field with a character scanner.
 */
package com.renmeza.shengxuebao

import org.json.JSONObject

object ApiHttpResponse {
    fun dataOrThrow(status: Int, body: String): JSONObject {
        // 401 is checked before the 2xx range so that expired auth gets its own exception instead
        // of the generic one.
        if (status == 401) {
            throw ApiAuthExpiredException(errorMessage(status, body))
        }
        if (status !in 200..299) {
            throw ApiException(errorMessage(status, body))
        }
        val payload = parseObjectOrNull(body)
        // A missing or unparseable body, or one without a code field, falls back to the status,
        // which is nonzero for any 2xx, so it throws; only an explicit code 0 passes. E.g. status
        // 200 with {"code":0} passes, while status 200 with body ok throws.
        if ((payload?.optInt("code", status) ?: status) != 0) {
            throw ApiException(errorMessage(status, body))
        }
        // A successful body with no object under data yields an empty object rather than null.
        return payload?.optJSONObject("data") ?: JSONObject()
    }

    fun errorMessage(status: Int, body: String): String {
        val message = extractJsonStringField(body, "message").trim()
        // Falls back to the status text when the field is missing, empty or only whitespace.
        return message.ifBlank { "请求失败：$status" }
    }

    private fun parseObjectOrNull(body: String): JSONObject? {
        val text = body.trim()
        if (text.isEmpty() || !text.startsWith("{")) return null
        return runCatching { JSONObject(text) }.getOrNull()
    }

    // Lenient scan for a top-level string field, usable even when the body is not valid JSON.
    private fun extractJsonStringField(body: String, field: String): String {
        val marker = "\"$field\""
        // Matches the first occurrence of the quoted name at any depth in the body.
        val markerIndex = body.indexOf(marker)
        if (markerIndex < 0) return ""
        var index = markerIndex + marker.length
        while (index < body.length && body[index].isWhitespace()) index += 1
        if (index >= body.length || body[index] != ':') return ""
        index += 1
        while (index < body.length && body[index].isWhitespace()) index += 1
        // A value that is not a string, such as a number or null, yields an empty string.
        if (index >= body.length || body[index] != '"') return ""
        index += 1
        val value = StringBuilder()
        while (index < body.length) {
            val char = body[index]
            if (char == '"') return value.toString()
            // A \uXXXX escape gives its character; other escapes, such as quote or backslash, keep
            // the escaped character itself.
            if (char == '\\' && index + 1 < body.length) {
                index += 1
                val escaped = body[index]
                value.append(
                    when (escaped) {
                        'b' -> '\b'
                        'f' -> '\u000C'
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'u' -> body.substring(index + 1, minOf(index + 5, body.length))
                            .takeIf { it.length == 4 }?.toIntOrNull(16)?.also { index += 4 }?.toChar() ?: escaped
                        else -> escaped
                    }
                )
            } else {
                value.append(char)
            }
            index += 1
        }
        // An unterminated string yields empty rather than a partial value.
        return ""
    }
}
