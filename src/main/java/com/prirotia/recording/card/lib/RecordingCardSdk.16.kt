package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.BleFileDownloadCallback
import com.prirotia.recording.card.lib.model.BleFileDownloadResult
import java.io.File

// Nested data types for battery level parsing, BLE file download dispatch events, download states
// and cached device checks.
class RecordingCardSdk {

    /**
     * Because rawPayload is a ByteArray, the generated equals and hashCode compare it by
     * reference, so two results holding identical bytes are unequal.
     */
    data class BatteryLevelParseResult(
        val batteryLevel: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )


    /**
     * Sealed, so a when over these events is exhaustive only when all four cases are handled; each
     * event carries the callback it is meant for.
     */
    sealed class BleFileDownloadDispatchEvent {
        data class Started(
            val callback: BleFileDownloadCallback,
            val fileName: String,
            val totalBytes: Long,
            val rawHeader: ByteArray,
        ) : BleFileDownloadDispatchEvent()

        data class Chunk(
            val callback: BleFileDownloadCallback,
            val fileName: String,
            val chunk: ByteArray,
            val receivedBytes: Long,
            val totalBytes: Long,
            val progress: Int,
        ) : BleFileDownloadDispatchEvent()

        data class Succeeded(
            val callback: BleFileDownloadCallback,
            val result: BleFileDownloadResult,
            val outputFile: File?,
        ) : BleFileDownloadDispatchEvent()

        data class Failed(
            val callback: BleFileDownloadCallback,
            val throwable: Throwable,
            val partial: BleFileDownloadResult?,
        ) : BleFileDownloadDispatchEvent()
    }

    data class CheckDevCache(
        val macAddress: String,
        val devHash: String,
        val cachedAtMillis: Long,
    )

    enum class BleFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END,
    }

}
