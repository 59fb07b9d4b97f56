/*
 * Unchecked error reporting that a recording gain request timed out.
 */
package com.prirotia.recording.card.lib.exception

public class RecordingGainTimeoutException(
    message: String,
) : RuntimeException(message)
