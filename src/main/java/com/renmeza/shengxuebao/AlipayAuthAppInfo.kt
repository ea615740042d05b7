/*
 * Holds an app's package name, version name and code, and its MD5, SHA-1 and SHA-256 signature
 * strings.
 */
package com.renmeza.shengxuebao

data class AlipayAuthAppInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signatureMd5: String,
    val signatureSha1: String,
    val signatureSha256: String,
)
