/*
 * Reports a failed recording mode query together with its raw payload.
 */
package com.prirotia.recording.card.lib.exception

public class RecordingModeQueryFailedException(
    message: String,
    public val rawPayload: ByteArray,
) : RuntimeException(message)
