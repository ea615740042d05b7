package com.renmeza.shengxuebao

import java.security.MessageDigest
import org.json.JSONObject

data class LoginDeviceInfo(
    val deviceId: String,
    val platform: String = "android",
    val deviceName: String = "",
    val appVersion: String = ""
) {
    fun fields(): Map<String, String> {
        val normalizedDeviceId = deviceId.trim()
        // A blank device ID yields no fields at all, so applyTo leaves the body unchanged instead
        // of sending partial device info.
        if (normalizedDeviceId.isBlank()) return emptyMap()
        return mapOf(
            "device_id" to normalizedDeviceId,
            "platform" to platform.trim().ifBlank { "android" },
            "device_name" to deviceName.trim(),
            "app_version" to appVersion.trim()
        )
    }

    /**
     * Mutates and returns the same body, overwriting any existing keys with these names.
     */
    fun applyTo(body: JSONObject): JSONObject {
        fields().forEach { (key, value) ->
            body.put(key, value)
        }
        return body
    }

    companion object {
        // Hashes the Android ID into a stable identifier; falls back to the legacy ID when none is available.
        fun stableAndroidDeviceId(androidId: String, legacyDeviceId: String = ""): String {
            val normalizedAndroidId = androidId.trim()
            if (normalizedAndroidId.isBlank()) return legacyDeviceId.trim()
            // sha256Hex gives 64 hex chars; take(32) keeps 32, so the result is always 40 chars
            // and the same input gives the same ID.
            return "android-" + normalizedAndroidId.sha256Hex().take(32)
        }
    }
}

private fun String.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    // Masking with 0xff stops negative bytes from printing as ffffffxx, so each byte is exactly
    // two lowercase hex digits.
    return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
}
