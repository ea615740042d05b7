/*
 * Compares the current build with the platform's version policy and picks a store link, returning
 * null when no update is due or no link exists.
 */
package com.renmeza.shengxuebao

import java.util.Locale

object AppUpdatePolicy {
    fun decide(config: AppShareConfig, platform: String, currentBuildNumber: Long): AppUpdatePrompt? {
        // Policy keys are matched in lowercase, so "iOS" finds "ios".
        val policy = config.versionPolicies[platform.lowercase(Locale.ROOT)] ?: return null
        val latestBuild = policy.latestBuildNumber
        if (latestBuild <= 0L || currentBuildNumber >= latestBuild) return null
        // E.g. latest 50, minimum 40: build 35 gives Forced, and build 45 gives Optional unless
        // forceUpdate is set.
        val mustUpdate = policy.forceUpdate || (policy.minSupportedBuildNumber > 0L && currentBuildNumber < policy.minSupportedBuildNumber)
        val storeUrl = policy.storeUrl.ifBlank {
            if (platform.equals("ios", ignoreCase = true)) {
                config.iosAppStoreUrl.ifBlank { config.iosTestUrl }
            } else {
                // Other platforms try the yingyongbao store link, then the download URL.
                config.stores["yingyongbao"].orEmpty().ifBlank { config.androidDownloadUrl }
            }
        }
        if (storeUrl.isBlank()) return null
        return AppUpdatePrompt(
            if (mustUpdate) AppUpdateDecision.Forced else AppUpdateDecision.Optional,
            policy.latestVersionName,
            policy.updateTitle.ifBlank { "发现新版本" },
            policy.updateNotes,
            storeUrl
        )
    }
}
