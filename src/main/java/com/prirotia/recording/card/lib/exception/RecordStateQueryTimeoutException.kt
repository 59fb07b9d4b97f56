/*
 * Signals a timed-out record state query as an IllegalStateException.
 */
package com.prirotia.recording.card.lib.exception

public class RecordStateQueryTimeoutException(
    message: String,
) : IllegalStateException(message)
