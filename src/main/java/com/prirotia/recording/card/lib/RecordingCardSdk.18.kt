package com.prirotia.recording.card.lib

import android.content.Context
import com.prirotia.recording.card.lib.callback.BatteryLevelQueryCallback
import com.prirotia.recording.card.lib.callback.BleFileDownloadCallback
import com.prirotia.recording.card.lib.callback.DeleteRecordingFileCallback
import com.prirotia.recording.card.lib.model.BleFileDownloadResult
import java.io.File
import java.io.FileOutputStream

object RecordingCardSdk {

    data class OtaStartUpgradeParseResult(
        val success: Boolean,
        val statusCode: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    data class PendingBatteryLevelQuery(
        val callback: BatteryLevelQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    enum class BleFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END,
    }

    data class PendingBleFileDownload(
        val fileName: String,
        val callback: BleFileDownloadCallback,
        val timeoutRunnable: Runnable,
        val timeoutMillis: Long,
        var state: BleFileDownloadState = BleFileDownloadState.WAIT_START,
        var totalBytes: Long = 0L,
        var receivedBytes: Long = 0L,
        var progress: Int = 0,
        var startFrame: ByteArray? = null,
        var buffer: ByteArray = ByteArray(0),
        var outputFile: File? = null,
        var outputStream: FileOutputStream? = null,
    ) {
        fun toResult(
            appContext: Context,
            success: Boolean,
            endFrame: ByteArray?,
            message: String?
        ): BleFileDownloadResult {
            // A totalBytes of zero or less counts as unknown, so the received count stands in for
            // it. For example, 0 total and 512 received reports 512 total.
            val resolvedTotalBytes = if (totalBytes > 0L) totalBytes else receivedBytes
            // Without a known total size, fall back to the last reported progress.
            val resolvedProgress = if (success) {
                // Success always reports 100 whatever was counted. Otherwise, with a known total,
                // 300 of 1200 bytes gives 25, clamped to 0..100 in case more bytes arrived than
                // announced.
                100
            } else if (totalBytes > 0L && resolvedTotalBytes > 0L) {
                ((receivedBytes * 100L) / resolvedTotalBytes)
                    .toInt()
                    .coerceIn(0, 100)
            } else {
                progress.coerceIn(0, 100)
            }
            // Both frames are copied, so the result shares no array with this pending state.
            return BleFileDownloadResult(
                fileName = fileName,
                success = success,
                totalBytes = resolvedTotalBytes,
                receivedBytes = receivedBytes,
                progress = resolvedProgress,
                headerFrame = startFrame?.copyOf(),
                footerFrame = endFrame?.copyOf(),
                message = if (success) {
                    buildDownloadSuccessMessage(appContext, outputFile, message)
                } else {
                    // Failure messages pass through unchanged. Only success builds a message from
                    // the output file.
                    message
                },
            )
        }
    }

    data class PendingDeleteRecordingFile(
        val fileName: String,
        val callback: DeleteRecordingFileCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

}
