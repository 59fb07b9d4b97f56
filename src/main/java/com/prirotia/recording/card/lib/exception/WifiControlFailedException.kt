/*
 * Reports a failed Wi-Fi enable or disable, keeping the request and payload.
 */
package com.prirotia.recording.card.lib.exception

public class WifiControlFailedException(
    message: String,
    public val requestedEnable: Boolean,
    public val rawPayload: ByteArray,
) : RuntimeException(message)
