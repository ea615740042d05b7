/*
 * Pairs a token string with the profile of its user.
 */
package com.renmeza.shengxuebao

data class UserSession(
    val token: String,
    val user: UserProfile,
)
