/*
 * Unchecked error reporting that a battery level query timed out.
 */
package com.prirotia.recording.card.lib.exception

public class BatteryLevelQueryTimeoutException(
    message: String,
) : RuntimeException(message)
