package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.model.WifiFileDownloadResult

class RecordingCardSdk {
    internal enum class BleFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END,
    }

    internal enum class WifiFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END,
    }

    internal enum class WifiControlFrameKind {
        INFO,
        ACK,
    }

    // Events handed to a WifiFileDownloadCallback while a Wi-Fi file download runs.
    internal sealed class WifiFileDownloadDispatchEvent {
        /**
         * Like Chunk, this data class compares its ByteArray by reference, so two events holding
         * equal bytes are not equal.
         */
        data class Started(
            val callback: WifiFileDownloadCallback,
            val fileName: String,
            val totalBytes: Long,
            val rawHeader: ByteArray,
        ) : WifiFileDownloadDispatchEvent()

        data class Chunk(
            val callback: WifiFileDownloadCallback,
            val fileName: String,
            val chunk: ByteArray,
            val receivedBytes: Long,
            val totalBytes: Long,
            val progress: Int,
        ) : WifiFileDownloadDispatchEvent()

        data class Failed(
            val callback: WifiFileDownloadCallback,
            val throwable: Throwable,
            val partial: WifiFileDownloadResult?,
        ) : WifiFileDownloadDispatchEvent()
    }

    /**
     * Because rawPayload is a ByteArray, the generated equals and hashCode compare it by array
     * reference, not by content. sourceMessage, ssid, password, ip and port are null unless the
     * caller supplies them.
     */
    internal data class WifiControlParseResult(
        val kind: WifiControlFrameKind,
        val success: Boolean,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
        val ssid: String? = null,
        val password: String? = null,
        val ip: String? = null,
        val port: Int? = null,
    )

}
