/*
 * Unchecked error reporting that a device version query timed out.
 */
package com.prirotia.recording.card.lib.exception

public class DeviceVersionQueryTimeoutException(
    message: String,
) : RuntimeException(message)
