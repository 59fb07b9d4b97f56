/*
 * Unchecked error reporting that a recording mode query timed out.
 */
package com.prirotia.recording.card.lib.exception

public class RecordingModeQueryTimeoutException(
    message: String,
) : RuntimeException(message)
