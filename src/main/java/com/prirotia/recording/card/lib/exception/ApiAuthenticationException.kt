/*
 * Signals an authentication failure, optionally carrying a numeric error code.
 */
package com.prirotia.recording.card.lib.exception

public class ApiAuthenticationException(
    message: String,
    public val code: Int? = null,
) : RuntimeException(message)
