package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.model.WifiFileDownloadResult
import java.io.File

class RecordingCardSdk private constructor() {
    /**
     * As a data class holding an IntArray, equals and hashCode compare offsets by array identity
     * rather than contents, so two plans with identical offsets are still unequal.
     */
    data class WifiFileDownloadPlan(
        val index: Int,
        val fileName: String,
        val fileSize: Long,
        val totalPackets: Int,
        val packetSize: Int,
        val offsets: IntArray,
        val fillPercent: Int,
        val remainingBeforeWorkSeconds: Long? = null,
        val bandwidthBytesPerSecond: Double? = null,
        val etaSeconds: Double? = null
    )

    private data class WifiFileDownloadProgress(
        val percent: Int,
        val receivedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSecond: Double,
        val etaSeconds: Double?,
        val timestamp: Double
    )

    /**
     * Because the hierarchy is sealed, a when over these events can be exhaustive without an else
     * branch; a new subtype forces every such when to handle it.
     */
    sealed class WifiFileDownloadDispatchEvent {
        data class Progress(
            val callback: WifiFileDownloadCallback,
            val percent: Int,
            val message: String,
            val receivedBytes: Long,
            val totalBytes: Long,
            val speedBytesPerSecond: Double,
            val etaSeconds: Double?
        ) : WifiFileDownloadDispatchEvent()

        data class Succeeded(
            val callback: WifiFileDownloadCallback,
            val result: WifiFileDownloadResult,
            val outputFile: File?
        ) : WifiFileDownloadDispatchEvent()

        data class Failed(
            val callback: WifiFileDownloadCallback,
            val errorMessage: String
        ) : WifiFileDownloadDispatchEvent()
    }

    enum class WifiFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END
    }

    private data class NotificationSnapshot(
        val fullMacKey: String,
        val displayName: String?,
        val event: String,
        val map: Map<String, String>
    )
}
