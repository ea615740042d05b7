/*
 * An ApiException subtype, so ApiException handlers also catch expired-authorization failures.
 */
package com.renmeza.shengxuebao

class ApiAuthExpiredException(message: String) : ApiException(message)
