/*
 * Reports a failed switch to a RecordingMode, keeping that mode and the raw payload bytes.
 */
package com.prirotia.recording.card.lib.exception

import com.prirotia.recording.card.lib.model.RecordingMode

public class RecordingModeSwitchFailedException(
    message: String,
    public val mode: RecordingMode,
    public val rawPayload: ByteArray,
) : RuntimeException(message)
