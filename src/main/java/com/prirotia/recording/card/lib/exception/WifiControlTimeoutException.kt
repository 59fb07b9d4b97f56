/*
 * Unchecked error reporting that a Wi-Fi control request timed out.
 */
package com.prirotia.recording.card.lib.exception

public class WifiControlTimeoutException(
    message: String,
) : RuntimeException(message)
