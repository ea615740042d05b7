/*
 * Holds one device session as an immutable Serializable data class, with generated equals and
 * copy.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

/**
 * Timestamps stay unparsed strings, and currentDevice and canRevoke are separate flags.
 */
data class DeviceSession(
    val id: String,
    val platform: String,
    val deviceName: String,
    val appVersion: String,
    val lastLoginAt: String,
    val lastSeenAt: String,
    val currentDevice: Boolean,
    val canRevoke: Boolean
) : Serializable
