/*
 * Holds an invite token, its URL and an unparsed expiresAt string.
 */
package com.renmeza.shengxuebao

data class InviteLinkResult(
    val token: String,
    val inviteUrl: String,
    val expiresAt: String
)
