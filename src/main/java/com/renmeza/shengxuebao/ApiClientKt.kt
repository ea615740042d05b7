package com.renmeza.shengxuebao

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

internal fun String.encode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name())

/**
 * Any value other than ALIPAY_ACCOUNT, including blank or unknown input, falls back to
 * WECHAT_BALANCE.
 */
internal fun normalizePartnerPayoutChannel(channel: String): String =
    when (channel.trim()) {
        "ALIPAY_ACCOUNT" -> "ALIPAY_ACCOUNT"
        else -> "WECHAT_BALANCE"
    }

internal fun JSONObject.putInviteToken(inviteToken: String) {
    // A blank token leaves the key out entirely instead of sending an empty string.
    inviteToken.trim().takeIf { it.isNotBlank() }?.let { put("invite_token", it) }
}

internal fun JSONArray?.stringList(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { index -> optString(index) }.filter { it.isNotBlank() }
}

private fun <T> JSONArray?.toList(mapper: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    // Entries that are not objects are skipped, so the result can be shorter than the array.
    return (0 until length()).mapNotNull { index -> optJSONObject(index) }.map(mapper)
}

internal fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    return this
        .keys()
        .asSequence()
        .associateWith { optString(it) }
}

internal fun JSONObject?.toVersionPolicies(): Map<String, AppVersionPolicy> {
    if (this == null) return emptyMap()
    return this
        .keys()
        .asSequence()
        .mapNotNull { platform ->
            val item = optJSONObject(platform) ?: return@mapNotNull null
            // Missing build numbers read as 0, which AppUpdatePolicy treats as unset.
            platform to AppVersionPolicy(
                latestVersionName = item.optString("latest_version_name"),
                latestBuildNumber = item.optLong("latest_build_number"),
                minSupportedBuildNumber = item.optLong("min_supported_build_number"),
                updateTitle = item.optString("update_title", "发现新版本"),
                updateNotes = item.optString("update_notes"),
                forceUpdate = item.optBoolean("force_update"),
                storeUrl = item.optString("store_url")
            )
        }
        .toMap()
}

/**
 * When hasPrice is true, price wins even if it is 0.
 */
fun resolveVideoSummaryPrice(hasPrice: Boolean, price: Int, amount: Int): Int {
    return if (hasPrice) price else amount
}
