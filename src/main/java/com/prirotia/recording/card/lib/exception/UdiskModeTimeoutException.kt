/*
 * Unchecked error reporting that a udisk mode request timed out.
 */
package com.prirotia.recording.card.lib.exception

public class UdiskModeTimeoutException(
    message: String,
) : RuntimeException(message)
