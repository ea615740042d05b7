/*
 * Serializable record of version policy: latest name and build, minimum supported build, update
 * text, force flag and store link.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class AppVersionPolicy(
    val latestVersionName: String,
    val latestBuildNumber: Long,
    val minSupportedBuildNumber: Long,
    val updateTitle: String,
    val updateNotes: String,
    val forceUpdate: Boolean,
    val storeUrl: String,
) : Serializable
