/*
 * Signals a timed-out record control request as an IllegalStateException.
 */
package com.prirotia.recording.card.lib.exception

public class RecordControlTimeoutException(
    message: String,
) : IllegalStateException(message)
