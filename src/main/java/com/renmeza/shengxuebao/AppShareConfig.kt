/*
 * Serializable holder of share links, store URLs keyed by store name and per-platform version
 * policies; every field defaults to empty.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class AppShareConfig(
    val scheme: String = "",
    val universalLinkBase: String = "",
    val androidDownloadUrl: String = "",
    val iosAppStoreUrl: String = "",
    val iosTestUrl: String = "",
    val stores: Map<String, String> = emptyMap(),
    val versionPolicies: Map<String, AppVersionPolicy> = emptyMap()
) : Serializable
