/*
 * Reports a failed file deletion, keeping the file name and raw payload.
 */
package com.prirotia.recording.card.lib.exception

public class DeleteRecordingFileFailedException(
    message: String,
    public val fileName: String,
    public val rawPayload: ByteArray,
) : RuntimeException(message)
