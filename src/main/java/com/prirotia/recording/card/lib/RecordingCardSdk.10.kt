package com.prirotia.recording.card.lib

import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.BatteryLevelQueryCallback
import com.prirotia.recording.card.lib.exception.BatteryLevelQueryTimeoutException
import com.prirotia.recording.card.lib.model.RecordControlAction

object RecordingCardSdk {

    @Volatile
    private var runtime: SdkRuntime? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    enum class WifiFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END,
    }

    private fun dispatchBleFileDownloadEvent(
        event: BleFileDownloadDispatchEvent,
        runtime: SdkRuntime,
    ) {
        when (event) {
            is BleFileDownloadDispatchEvent.Started -> {
                event.callback.onStart(event.fileName, event.totalBytes, event.rawHeader)
            }

            is BleFileDownloadDispatchEvent.Chunk -> {
                Unit
            }

            is BleFileDownloadDispatchEvent.Succeeded -> {
                event.callback.onSuccess(event.result)
                triggerSystemShareForAudio(runtime.appContext, event.outputFile)
            }

            is BleFileDownloadDispatchEvent.Failed -> {
                event.callback.onFailure(event.throwable, event.partial)
            }
        }
    }

    private fun processWifiFileDownloadPayload(
        runtime: SdkRuntime,
        payload: ByteArray,
    ) {
        synchronized(this) {
            runtime.pendingWifiFileDownload?.callback
        }?.let { callback ->
            runCatching {
                callback.onSocketPacket(payload.copyOf())
            }.onFailure { throwable ->
                if (runtime.config.enableLog) {
                    "wifi socket packet callback failed: ${throwable.message}"
                }
            }
        }
        val events = mutableListOf<WifiFileDownloadDispatchEvent>()
        synchronized(this) {
            val pending = runtime.pendingWifiFileDownload ?: return
            pending.buffer = appendBytes(pending.buffer, payload)
            mainHandler.removeCallbacks(pending.timeoutRunnable)
            mainHandler.postDelayed(pending.timeoutRunnable, pending.timeoutMillis)

            while (true) {
                when (pending.state) {
                    WifiFileDownloadState.WAIT_START -> {
                        val failIndex = indexOfPattern(pending.buffer, byteArrayOf())
                        val okIndex = indexOfPattern(pending.buffer, byteArrayOf())
                        if (failIndex >= 0 && (okIndex < 0 || failIndex < okIndex)) {
                            val failFrame = pending.buffer.copyOfRange(
                                failIndex,
                                failIndex + 2,
                            )
                            pending.buffer = if (failIndex + 2 < pending.buffer.size) {
                                pending.buffer.copyOfRange(
                                    failIndex + 2,
                                    pending.buffer.size,
                                )
                            } else {
                                ByteArray(0)
                            }
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = false)
                            val result = pending.toResult(
                                appContext = runtime.appContext,
                                isSuccess = false,
                                rawHeader = failFrame,
                                message = "device rejected download before start, status=0x00",
                            )
                            events += WifiFileDownloadDispatchEvent.Failed(
                                pending.callback,
                                IllegalStateException(result.message ?: "download failed"),
                                result,
                            )
                            break
                        }
                        if (okIndex < 0) {
                            val keep = 1
                            if (pending.buffer.size > keep) {
                                pending.buffer = pending.buffer.copyOfRange(
                                    pending.buffer.size - keep,
                                    pending.buffer.size,
                                )
                            }
                            break
                        }
                        if (okIndex > 0) {
                            pending.buffer = pending.buffer.copyOfRange(okIndex, pending.buffer.size)
                        }
                        // Start frame: 2-byte prefix followed by the 32-bit big-endian file size.
                        if (pending.buffer.size < 6) {
                            break
                        }
                        val header = pending.buffer.copyOfRange(0, 6)
                        val size = parseUInt32BigEndian(header, 2)
                        if (size <= 0L || size > UInt.MAX_VALUE.toLong()) {
                            val throwable = IllegalStateException("invalid download size=$size")
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = false)
                            val result = pending.toResult(
                                appContext = runtime.appContext,
                                isSuccess = false,
                                rawHeader = null,
                                message = throwable.message,
                            )
                            events += WifiFileDownloadDispatchEvent.Failed(pending.callback, throwable, result)
                            break
                        }
                        pending.totalBytes = size
                        pending.startFrame = header
                        pending.state = WifiFileDownloadState.RECEIVING_BODY
                        pending.buffer = pending.buffer.copyOfRange(6, pending.buffer.size)
                        val openResult = runCatching {
                            openWifiDownloadOutput(runtime, pending)
                        }
                        if (openResult.isFailure) {
                            val throwable = openResult.exceptionOrNull()!!
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = false)
                            events += WifiFileDownloadDispatchEvent.Failed(
                                pending.callback,
                                throwable,
                                pending.toResult(
                                    appContext = runtime.appContext,
                                    isSuccess = false,
                                    rawHeader = null,
                                    message = throwable.message ?: "failed to create output file",
                                ),
                            )
                            break
                        }
                        events += WifiFileDownloadDispatchEvent.Started(
                            callback = pending.callback,
                            fileName = pending.fileName,
                            totalBytes = pending.totalBytes,
                            rawHeader = header,
                        )
                    }

                    WifiFileDownloadState.RECEIVING_BODY -> {
                        val remaining = pending.totalBytes - pending.receivedBytes
                        if (remaining <= 0L) {
                            pending.state = WifiFileDownloadState.WAIT_END
                            continue
                        }
                        if (pending.buffer.isEmpty()) {
                            break
                        }
                        val closeFrame = pending.buffer
                        if (
                            closeFrame.size == 2 &&
                            closeFrame[0] == 0x04.toByte() &&
                            (closeFrame[1] == 0x02.toByte() || closeFrame[1] == 0x00.toByte())
                        ) {
                            val status = closeFrame[1].toInt() and 0xFF
                            val rawFrame = closeFrame.copyOf()
                            pending.buffer = ByteArray(0)
                            val complete = pending.receivedBytes == pending.totalBytes
                            val success = status == 0x02 && complete
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = success)
                            val result = pending.toResult(
                                appContext = runtime.appContext,
                                isSuccess = success,
                                rawHeader = rawFrame,
                                message = when {
                                    success -> ""
                                    complete -> "download end failed, status=$status"
                                    else -> {
                                        "download ended before body complete, status=$status, " +
                                            "received=${pending.receivedBytes}, total=${pending.totalBytes}"
                                    }
                                },
                            )
                            events += if (success) {
                                WifiFileDownloadDispatchEvent.Succeeded(
                                    pending.callback,
                                    result,
                                    pending.outputFile,
                                )
                            } else {
                                WifiFileDownloadDispatchEvent.Failed(
                                    pending.callback,
                                    IllegalStateException(result.message ?: "download failed"),
                                    result,
                                )
                            }
                            break
                        }
                        val consumeLen = minOf(remaining, pending.buffer.size.toLong()).toInt()
                        val chunk = pending.buffer.copyOfRange(0, consumeLen)
                        pending.buffer = pending.buffer.copyOfRange(consumeLen, pending.buffer.size)
                        val writeResult = runCatching {
                            writeWifiDownloadChunk(pending, chunk)
                        }
                        val writeError = writeResult.exceptionOrNull()
                        if (writeError != null) {
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = false)
                            events += WifiFileDownloadDispatchEvent.Failed(
                                pending.callback,
                                writeError,
                                pending.toResult(
                                    appContext = runtime.appContext,
                                    isSuccess = false,
                                    rawHeader = null,
                                    message = writeError.message ?: "failed to write wifi audio chunk",
                                ),
                            )
                            break
                        }
                        pending.receivedBytes += consumeLen
                        val progress = (
                            ((pending.receivedBytes * 100L) / pending.totalBytes)
                                .toInt()
                            ).coerceIn(0, 100)
                        pending.progress = progress
                        events += WifiFileDownloadDispatchEvent.Chunk(
                            callback = pending.callback,
                            fileName = pending.fileName,
                            chunk = chunk,
                            receivedBytes = pending.receivedBytes,
                            totalBytes = pending.totalBytes,
                            progress = progress,
                        )
                        if (pending.receivedBytes >= pending.totalBytes) {
                            pending.state = WifiFileDownloadState.WAIT_END
                        }
                    }

                    WifiFileDownloadState.WAIT_END -> {
                        if (pending.buffer.size < 2) {
                            break
                        }
                        val endIndex = indexOfWifiFileDownloadEndFrame(pending.buffer)
                        if (endIndex < 0) {
                            break
                        }
                        val status = pending.buffer[endIndex + 1].toInt() and 0xFF
                        val rawFrame = pending.buffer.copyOfRange(endIndex, endIndex + 2)
                        pending.buffer = if (endIndex + 2 < pending.buffer.size) {
                            pending.buffer.copyOfRange(endIndex + 2, pending.buffer.size)
                        } else {
                            ByteArray(0)
                        }
                        val success = status == 0x02 && pending.receivedBytes == pending.totalBytes
                        runtime.pendingWifiFileDownload = null
                        mainHandler.removeCallbacks(pending.timeoutRunnable)
                        finishWifiDownloadOutput(pending, success = success)
                        val result = pending.toResult(
                            appContext = runtime.appContext,
                            isSuccess = success,
                            rawHeader = rawFrame,
                            message = if (success) "" else "download end failed, status=$status",
                        )
                        if (success) {
                            events += WifiFileDownloadDispatchEvent.Succeeded(
                                pending.callback,
                                result,
                                pending.outputFile,
                            )
                        } else {
                            events += WifiFileDownloadDispatchEvent.Failed(
                                pending.callback,
                                IllegalStateException(result.message ?: "download failed"),
                                result,
                            )
                        }
                        break
                    }
                }
            }
        }
        if (events.isEmpty()) {
            return
        }
        events.forEach { event ->
            if (event is WifiFileDownloadDispatchEvent.Chunk) {
                runCatching {
                    event.callback.onAudioChunk(
                        fileName = event.fileName,
                        chunk = event.chunk,
                        receivedBytes = event.receivedBytes,
                        totalBytes = event.totalBytes,
                        progress = event.progress,
                    )
                }.onFailure { throwable ->
                    if (runtime.config.enableLog) {
                        "wifi chunk callback failed: ${throwable.message}"
                    }
                }
            } else {
                mainHandler.post {
                    dispatchWifiFileDownloadEvent(event, runtime)
                }
            }
        }
    }

    private fun dispatchWifiFileDownloadEvent(
        event: WifiFileDownloadDispatchEvent,
        runtime: SdkRuntime,
    ) {
        when (event) {
            is WifiFileDownloadDispatchEvent.Started -> {
                event.callback.onStart(event.fileName, event.totalBytes, event.rawHeader)
            }

            is WifiFileDownloadDispatchEvent.Chunk -> {
                Unit
            }

            is WifiFileDownloadDispatchEvent.Succeeded -> {
                event.callback.onSuccess(event.result)
                triggerSystemShareForAudio(runtime.appContext, event.outputFile)
            }

            is WifiFileDownloadDispatchEvent.Failed -> {
                event.callback.onFailure(event.throwable, event.partial)
            }
        }
    }

    private fun RecordControlAction.protocolName(): String {
        return when (this) {
            RecordControlAction.START_NEW -> "start_new"
            RecordControlAction.CONTINUE -> "continue"
            RecordControlAction.START -> "continue"
            RecordControlAction.PAUSE -> "pause"
            RecordControlAction.STOP -> "end"
        }
    }

    private fun queryBatteryLevelTimeout(
        callback: BatteryLevelQueryCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime,
    ) {
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val pending = runtime.pendingBatteryLevelQuery ?: return
            if (pending.callback !== callback) {
                return
            }
            runtime.pendingBatteryLevelQuery = null
            pending
        }
        val logs = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            BatteryLevelQueryTimeoutException(
                "queryBatteryLevel timeout after ${timeoutMillis}ms, observed=$logs",
            ),
        )
    }
}
