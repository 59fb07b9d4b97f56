/*
 * Follows a file transfer from its start through byte progress to a finished File or an error;
 * expectedBytes may be null, and every method defaults to a no-op.
 */
package com.prirotia.recording.card.lib.callback

import java.io.File

interface FileTransferListener {
    fun onStarted(fileName: String) = Unit

    fun onProgress(
        receivedBytes: Long,
        expectedBytes: Long?,
    ) = Unit

    fun onSuccess(file: File) = Unit

    fun onFailure(throwable: Throwable) = Unit
}
