/*
 * Unchecked error reporting that a time sync request timed out.
 */
package com.prirotia.recording.card.lib.exception

public class SyncTimeTimeoutException(
    message: String,
) : RuntimeException(message)
