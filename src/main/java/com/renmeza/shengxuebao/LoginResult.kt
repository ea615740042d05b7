package com.renmeza.shengxuebao

/**
 * Holds the token and the user profile produced together by one login.
 */
data class LoginResult(
    val token: String,
    val user: UserProfile
)
