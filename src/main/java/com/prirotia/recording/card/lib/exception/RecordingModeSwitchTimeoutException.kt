/*
 * Unchecked error reporting that a recording mode switch timed out.
 */
package com.prirotia.recording.card.lib.exception

public class RecordingModeSwitchTimeoutException(
    message: String,
) : RuntimeException(message)
