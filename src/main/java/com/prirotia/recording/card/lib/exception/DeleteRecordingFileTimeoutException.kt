/*
 * Unchecked error reporting that deleting a recording file timed out.
 */
package com.prirotia.recording.card.lib.exception

public class DeleteRecordingFileTimeoutException(
    message: String,
) : RuntimeException(message)
