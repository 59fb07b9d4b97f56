/*
 * Unchecked error reporting that a noise reduction mode request timed out.
 */
package com.prirotia.recording.card.lib.exception

public class NoiseReductionModeTimeoutException(
    message: String,
) : RuntimeException(message)
