/*
 * Reports a failed noise reduction change; the requested mode may be null.
 */
package com.prirotia.recording.card.lib.exception

public class NoiseReductionModeFailedException(
    message: String,
    public val requestedMode: Boolean?,
    public val rawPayload: ByteArray,
) : RuntimeException(message)
