/*
 * Open exception type that carries only a message, used for failed API responses.
 */
package com.renmeza.shengxuebao

open class ApiException(message: String) : Exception(message)
