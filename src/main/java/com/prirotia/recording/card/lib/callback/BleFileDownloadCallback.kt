/*
 * Follows one BLE file download in order: onStart gives the name, total size and raw header bytes,
 * onAudioChunk gives each chunk with running byte counts and progress, and then onSuccess or
 * onFailure ends it, with a partial result that may be null.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.BleFileDownloadResult
import java.io.IOException

interface BleFileDownloadCallback {
    fun onStart(
        fileName: String,
        totalBytes: Long,
        rawHeader: ByteArray,
    )

    @Throws(IOException::class)
    fun onAudioChunk(
        fileName: String,
        chunk: ByteArray,
        receivedBytes: Long,
        totalBytes: Long,
        progress: Int,
    )

    fun onSuccess(result: BleFileDownloadResult)

    fun onFailure(
        throwable: Throwable,
        partialResult: BleFileDownloadResult?,
    )
}
