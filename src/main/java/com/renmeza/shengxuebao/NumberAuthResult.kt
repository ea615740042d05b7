/*
 * Carries the outcome of one number-auth attempt. unavailable builds a failure with an empty token
 * and code "unavailable" around just a message.
 */
package com.renmeza.shengxuebao

data class NumberAuthResult(
    val success: Boolean,
    val token: String,
    val code: String,
    val message: String,
) {
    companion object {
        fun unavailable(message: String): NumberAuthResult {
            return NumberAuthResult(
                success = false,
                token = "",
                code = "unavailable",
                message = message,
            )
        }
    }
}
