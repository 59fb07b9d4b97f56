package com.prirotia.recording.card.lib

import android.content.Context
import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.model.RecordState
import com.prirotia.recording.card.lib.model.RecordingFileInfo
import com.prirotia.recording.card.lib.model.WifiFileDownloadResult
import java.io.File
import java.io.FileOutputStream

object RecordingCardSdk {

    // Stage of a Wi-Fi file transfer: waiting for the start frame, streaming the body, waiting for the end frame.
    enum class WifiFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END
    }

    // Mutable bookkeeping for a Wi-Fi file download that is still in progress.
    data class PendingWifiFileDownload(
        val fileName: String,
        val callback: WifiFileDownloadCallback,
        val timeoutRunnable: Runnable,
        val timeoutMillis: Long,
        var state: WifiFileDownloadState = WifiFileDownloadState.WAIT_START,
        var totalBytes: Long = 0L,
        var receivedBytes: Long = 0L,
        var progress: Int = 0,
        var startFrame: ByteArray? = null,
        var buffer: ByteArray = ByteArray(0),
        var outputFile: File? = null,
        var outputStream: FileOutputStream? = null
    ) {
        fun toResult(
            appContext: Context,
            success: Boolean,
            endFrame: ByteArray?,
            message: String?
        ): WifiFileDownloadResult {
            // On success the message is rebuilt from the output file, which may still be null; on
            // failure the caller's message is passed through unchanged, null included.
            val resolvedMessage = if (success) {
                buildDownloadSuccessMessage(appContext, outputFile, message)
            } else {
                message
            }
            // The start and end frames are copied, so later writes to this download's arrays or to
            // the caller's end frame never change the returned result.
            return WifiFileDownloadResult(
                fileName,
                success,
                totalBytes,
                receivedBytes,
                progress,
                startFrame?.copyOf(),
                endFrame?.copyOf(),
                resolvedMessage
            )
        }
    }

    /**
     * The stop fields default to null, so a result built without them carries no stop details.
     */
    data class RecordControlParseResult(
        val state: RecordState,
        val success: Boolean,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
        val stopSuccess: Boolean? = null,
        val stopDurationSeconds: Long? = null,
        val stopFileName: String? = null,
        val stopFileCreatedAt: String? = null
    )

    data class RecordingFileListFrameParseResult(
        val files: List<RecordingFileInfo>,
        val rawPayload: ByteArray
    )

}
