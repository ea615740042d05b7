/*
 * Carries the text and store link for an update prompt, which blocks only when its decision is
 * Forced.
 */
package com.renmeza.shengxuebao

data class AppUpdatePrompt(
    val kind: AppUpdateDecision,
    val latestVersionName: String,
    val title: String,
    val notes: String,
    val storeUrl: String,
) {
    val blocking: Boolean
        get() = kind == AppUpdateDecision.Forced
}
