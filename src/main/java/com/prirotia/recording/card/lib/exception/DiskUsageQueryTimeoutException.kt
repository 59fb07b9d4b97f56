/*
 * Unchecked error reporting that a disk usage query timed out.
 */
package com.prirotia.recording.card.lib.exception

public class DiskUsageQueryTimeoutException(
    message: String,
) : RuntimeException(message)
