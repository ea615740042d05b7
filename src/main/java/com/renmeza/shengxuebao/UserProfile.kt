/*
 * Holds a user's identity, display details, phone and numeric role.
 */
package com.renmeza.shengxuebao

data class UserProfile(
    val uid: String,
    val nickname: String,
    val avatarUrl: String,
    val phone: String,
    val role: Int,
)
