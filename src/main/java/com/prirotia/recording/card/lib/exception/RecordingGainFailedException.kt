/*
 * Reports a failed gain change; the requested gain may be null.
 */
package com.prirotia.recording.card.lib.exception

public class RecordingGainFailedException(
    message: String,
    public val requestedGain: Int?,
    public val rawPayload: ByteArray,
) : RuntimeException(message)
