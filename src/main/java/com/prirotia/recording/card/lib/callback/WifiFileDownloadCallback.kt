/*
 * Follows one Wi-Fi file download through the same start, chunk, success and failure sequence as
 * the BLE download callback; onAudioChunk may throw IOException, and onSocketPacket hands over raw
 * socket packets but is a no-op unless overridden.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.WifiFileDownloadResult
import java.io.IOException

interface WifiFileDownloadCallback {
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

    fun onSuccess(result: WifiFileDownloadResult)

    fun onFailure(
        throwable: Throwable,
        partialResult: WifiFileDownloadResult?,
    )

    fun onSocketPacket(packet: ByteArray) = Unit
}
