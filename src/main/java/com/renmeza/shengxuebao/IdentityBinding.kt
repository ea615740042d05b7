/*
 * Describes one provider's binding: display name, bound flag, masked value, and whether binding or
 * unbinding is allowed.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class IdentityBinding(
    val provider: String,
    val displayName: String,
    val bound: Boolean,
    val maskedValue: String,
    val canBind: Boolean,
    val canUnbind: Boolean
) : Serializable
