package com.prirotia.recording.card.lib

import android.os.Handler
import android.os.Looper
import android.util.Log

object RecordingCardSdk {

    private val mainHandler = Handler(Looper.getMainLooper())

    enum class BleFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END
    }

    // Reads the incoming BLE download bytes, moves the download through its states and queues
    // events. Chunk events are delivered on the calling thread, all other events on the main thread.
    private fun processBleFileDownloadPayload(runtime: SdkRuntime, payload: ByteArray) {
        val callbackEvents = ArrayList<BleFileDownloadDispatchEvent>()
        synchronized(this) {
            val pending = runtime.pendingBleFileDownload ?: return
            pending.buffer = appendBytes(pending.buffer, payload)
            mainHandler.removeCallbacks(pending.timeoutRunnable)
            mainHandler.postDelayed(pending.timeoutRunnable, pending.timeoutMillis)

            while (true) {
                when (pending.state) {
                    BleFileDownloadState.WAIT_START -> {
                        val failIndex = indexOfPattern(pending.buffer, byteArrayOf())
                        val okStartIndex = indexOfPattern(pending.buffer, byteArrayOf())

                        if (failIndex >= 0 && (okStartIndex < 0 || failIndex < okStartIndex)) {
                            val failEnd = failIndex + 2
                            val failFrame = pending.buffer.copyOfRange(failIndex, failEnd)
                            pending.buffer = if (failEnd < pending.buffer.size) {
                                pending.buffer.copyOfRange(failEnd, pending.buffer.size)
                            } else {
                                ByteArray(0)
                            }
                            runtime.pendingBleFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishBleDownloadOutput(pending = pending, success = false)
                            val failResult = pending.toResult(
                                context = runtime.appContext,
                                success = false,
                                endFrame = failFrame,
                                message = "device rejected ble download before start, status=0x00"
                            )
                            callbackEvents.add(
                                BleFileDownloadDispatchEvent.Failed(
                                    callback = pending.callback,
                                    throwable = IllegalStateException(failResult.message ?: "ble download failed"),
                                    result = failResult
                                )
                            )
                            break
                        }

                        if (okStartIndex < 0) {
                            // Keep only the last byte, it may be the start of a frame split across payloads.
                            if (pending.buffer.size > 1) {
                                pending.buffer = pending.buffer.copyOfRange(
                                    pending.buffer.size - 1,
                                    pending.buffer.size
                                )
                            }
                            break
                        }
                        if (okStartIndex > 0) {
                            pending.buffer = pending.buffer.copyOfRange(okStartIndex, pending.buffer.size)
                        }
                        val frameStart = 0
                        val bodyStart = 2
                        if (pending.buffer.size < bodyStart) {
                            break
                        }
                        val startFrame = pending.buffer.copyOfRange(frameStart, bodyStart)

                        val sizeBodyStart = bodyStart
                        val sizeBodyEnd = sizeBodyStart + 4
                        var declaredSize = 0L
                        var hasDeclaredSize = false
                        // Some firmwares omit the 4-byte size block. Then the body is read until the end frame.
                        if (pending.buffer.size >= sizeBodyEnd) {
                            val candidateTotalBytes = parseUInt32BigEndian(pending.buffer, sizeBodyStart)
                            hasDeclaredSize = candidateTotalBytes in 1L..134_217_728L
                            if (hasDeclaredSize) {
                                declaredSize = candidateTotalBytes
                            } else if (runtime.config.enableLog) {
                                Log.d(
                                    "RecordingCardSdk",
                                    "ble download start frame has no reliable size header, fallback to end-frame mode, candidateSize=$candidateTotalBytes"
                                )
                            }
                        }
                        pending.totalBytes = if (hasDeclaredSize) declaredSize else 0L
                        pending.startFrame = if (hasDeclaredSize) {
                            pending.buffer.copyOfRange(frameStart, sizeBodyEnd)
                        } else {
                            startFrame
                        }
                        pending.state = BleFileDownloadState.RECEIVING_BODY
                        pending.buffer = if (hasDeclaredSize) {
                            pending.buffer.copyOfRange(sizeBodyEnd, pending.buffer.size)
                        } else {
                            pending.buffer.copyOfRange(bodyStart, pending.buffer.size)
                        }

                        val openError = runCatching {
                            openBleDownloadOutput(runtime, pending)
                        }.exceptionOrNull()

                        if (openError != null) {
                            runtime.pendingBleFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishBleDownloadOutput(pending = pending, success = false)
                            callbackEvents.add(
                                BleFileDownloadDispatchEvent.Failed(
                                    callback = pending.callback,
                                    throwable = openError,
                                    result = pending.toResult(
                                        context = runtime.appContext,
                                        success = false,
                                        endFrame = null,
                                        message = openError.message ?: "failed to create output file"
                                    )
                                )
                            )
                            break
                        }

                        callbackEvents.add(
                            BleFileDownloadDispatchEvent.Started(
                                pending.callback,
                                pending.fileName,
                                pending.totalBytes,
                                pending.startFrame ?: startFrame
                            )
                        )
                    }

                    BleFileDownloadState.RECEIVING_BODY -> {
                        if (pending.buffer.isEmpty()) break

                        if (pending.totalBytes <= 0L) {
                            if (pending.buffer.size == 2 &&
                                pending.buffer[0] == 4.toByte() &&
                                (pending.buffer[1] == 2.toByte() || pending.buffer[1] == 0x00.toByte())
                            ) {
                                if (pending.buffer[1] == 0x02.toByte()) {
                                    pending.totalBytes = pending.receivedBytes
                                    pending.progress = 100
                                }

                                val endStatus = pending.buffer[1].toInt() and 0xff
                                val endFrame = pending.buffer.copyOf()
                                pending.buffer = ByteArray(0)
                                val success = endStatus == 0x02
                                runtime.pendingBleFileDownload = null
                                mainHandler.removeCallbacks(pending.timeoutRunnable)
                                finishBleDownloadOutput(pending = pending, success = success)
                                val failMessage = if (success)
                                    ""
                                else
                                    "ble download end failed, status=$endStatus, received=${pending.receivedBytes}"
                                val result = pending.toResult(
                                    context = runtime.appContext,
                                    success = success,
                                    endFrame = endFrame,
                                    message = failMessage
                                )
                                callbackEvents.add(
                                    if (success) {
                                        BleFileDownloadDispatchEvent.Succeeded(
                                            callback = pending.callback,
                                            result = result,
                                            outputFile = pending.outputFile
                                        )
                                    } else {
                                        BleFileDownloadDispatchEvent.Failed(
                                            callback = pending.callback,
                                            throwable = IllegalStateException(result.message ?: "ble download failed"),
                                            result = result
                                        )
                                    }
                                )
                                break
                            }

                            val length = pending.buffer.size
                            if (length <= 0) break
                            val chunk = pending.buffer.copyOfRange(0, length)
                            pending.buffer = ByteArray(0)

                            val writeError = runCatching {
                                writeBleDownloadChunk(pending = pending, chunk = chunk)
                            }.exceptionOrNull()

                            if (writeError != null) {
                                val errorMessage = writeError.message ?: "failed to write ble audio chunk"
                                runtime.pendingBleFileDownload = null
                                mainHandler.removeCallbacks(pending.timeoutRunnable)
                                finishBleDownloadOutput(pending = pending, success = false)
                                val result = pending.toResult(
                                    context = runtime.appContext,
                                    success = false,
                                    endFrame = null,
                                    message = errorMessage
                                )
                                callbackEvents.add(
                                    BleFileDownloadDispatchEvent.Failed(
                                        callback = pending.callback,
                                        throwable = writeError,
                                        result = result
                                    )
                                )
                                break
                            }

                            pending.receivedBytes += length
                            // Without a known size the progress only creeps up and stays below 100 until the end frame.
                            pending.progress = (pending.progress + 1).coerceAtMost(99)
                            callbackEvents.add(
                                BleFileDownloadDispatchEvent.Chunk(
                                    callback = pending.callback,
                                    fileName = pending.fileName,
                                    chunk = chunk,
                                    receivedBytes = pending.receivedBytes,
                                    totalBytes = if (pending.totalBytes > 0L) pending.totalBytes else pending.receivedBytes,
                                    progress = pending.progress
                                )
                            )
                            continue
                        }

                        val remain = pending.totalBytes - pending.receivedBytes
                        if (remain <= 0L) {
                            pending.state = BleFileDownloadState.WAIT_END
                            continue
                        }

                        if (pending.buffer.size == 2 &&
                            pending.buffer[0] == 4.toByte() &&
                            (pending.buffer[1] == 2.toByte() || pending.buffer[1] == 0x00.toByte())
                        ) {
                            val endStatus = pending.buffer[1].toInt() and 0xff
                            val endFrame = pending.buffer.copyOf()
                            pending.buffer = ByteArray(0)
                            val success = endStatus == 0x02 &&
                                (pending.totalBytes <= 0L || pending.receivedBytes == pending.totalBytes)
                            runtime.pendingBleFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishBleDownloadOutput(pending = pending, success = success)
                            val failMessage = if (success)
                                ""
                            else if (pending.totalBytes > 0L && pending.receivedBytes != pending.totalBytes)
                                "ble download ended before body complete, status=$endStatus, received=${pending.receivedBytes}, total=${pending.totalBytes}"
                            else
                                "ble download end failed, status=$endStatus"
                            val result = pending.toResult(
                                context = runtime.appContext,
                                success = success,
                                endFrame = endFrame,
                                message = failMessage
                            )
                            callbackEvents.add(
                                if (success) {
                                    BleFileDownloadDispatchEvent.Succeeded(
                                        callback = pending.callback,
                                        result = result,
                                        outputFile = pending.outputFile
                                    )
                                } else {
                                    BleFileDownloadDispatchEvent.Failed(
                                        callback = pending.callback,
                                        throwable = IllegalStateException(result.message ?: "ble download failed"),
                                        result = result
                                    )
                                }
                            )
                            break
                        }

                        val chunkLen = minOf(remain, pending.buffer.size.toLong()).toInt()
                        if (chunkLen <= 0) break

                        val chunk = pending.buffer.copyOfRange(0, chunkLen)
                        pending.buffer = pending.buffer.copyOfRange(chunkLen, pending.buffer.size)

                        val writeError = runCatching {
                            writeBleDownloadChunk(pending = pending, chunk = chunk)
                        }.exceptionOrNull()

                        if (writeError != null) {
                            val errorMessage = writeError.message ?: "failed to write ble audio chunk"
                            runtime.pendingBleFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishBleDownloadOutput(pending = pending, success = false)
                            val result = pending.toResult(
                                context = runtime.appContext,
                                success = false,
                                endFrame = null,
                                message = errorMessage
                            )
                            callbackEvents.add(
                                BleFileDownloadDispatchEvent.Failed(
                                    callback = pending.callback,
                                    throwable = writeError,
                                    result = result
                                )
                            )
                            break
                        }

                        pending.receivedBytes += chunkLen
                        val progress = ((pending.receivedBytes * 100L) / pending.totalBytes).toInt().coerceIn(0, 100)
                        pending.progress = progress
                        callbackEvents.add(
                            BleFileDownloadDispatchEvent.Chunk(
                                callback = pending.callback,
                                fileName = pending.fileName,
                                chunk = chunk,
                                receivedBytes = pending.receivedBytes,
                                totalBytes = pending.totalBytes,
                                progress = progress
                            )
                        )

                        if (pending.receivedBytes >= pending.totalBytes) {
                            pending.state = BleFileDownloadState.WAIT_END
                        }
                    }

                    BleFileDownloadState.WAIT_END -> {
                        if (pending.buffer.size < 2) break
                        val endIndex = indexOfWifiFileDownloadEndFrame(pending.buffer)
                        if (endIndex < 0) break

                        val endStatus = pending.buffer[endIndex + 1].toInt() and 0xff
                        val endFrame = pending.buffer.copyOfRange(endIndex, endIndex + 2)
                        pending.buffer = if (endIndex + 2 < pending.buffer.size) {
                            pending.buffer.copyOfRange(endIndex + 2, pending.buffer.size)
                        } else {
                            ByteArray(0)
                        }

                        val reachedExpectedEnd =
                            pending.totalBytes <= 0L || pending.receivedBytes == pending.totalBytes
                        val success = endStatus == 0x02 && reachedExpectedEnd

                        runtime.pendingBleFileDownload = null
                        mainHandler.removeCallbacks(pending.timeoutRunnable)
                        finishBleDownloadOutput(pending = pending, success = success)
                        val failMessage = if (success)
                            ""
                        else if (!reachedExpectedEnd)
                            "ble download ended before body complete, status=$endStatus, received=${pending.receivedBytes}, total=${pending.totalBytes}"
                        else
                            "ble download end failed, status=$endStatus"

                        val result = pending.toResult(
                            context = runtime.appContext,
                            success = success,
                            endFrame = endFrame,
                            message = failMessage
                        )
                        callbackEvents.add(
                            if (success) {
                                BleFileDownloadDispatchEvent.Succeeded(
                                    callback = pending.callback,
                                    result = result,
                                    outputFile = pending.outputFile
                                )
                            } else {
                                BleFileDownloadDispatchEvent.Failed(
                                    callback = pending.callback,
                                    throwable = IllegalStateException(result.message ?: "ble download failed"),
                                    result = result
                                )
                            }
                        )
                        break
                    }
                }
            }
        }

        if (callbackEvents.isEmpty()) return
        for (event in callbackEvents) {
            if (event is BleFileDownloadDispatchEvent.Chunk) {
                val callbackError = runCatching {
                    event.callback.onAudioChunk(
                        fileName = event.fileName,
                        chunk = event.chunk,
                        receivedBytes = event.receivedBytes,
                        totalBytes = event.totalBytes,
                        progress = event.progress
                    )
                }.exceptionOrNull()
                if (callbackError != null) {
                    if (runtime.config.enableLog) {
                        Log.d("RecordingCardSdk", "ble chunk callback failed: ${callbackError.message}")
                    }
                }
                continue
            }

            mainHandler.post {
                when (event) {
                    is BleFileDownloadDispatchEvent.Started ->
                        event.callback.onDownloadStarted(event.fileName, event.fileSizeBytes, event.startFrame)
                    is BleFileDownloadDispatchEvent.Succeeded ->
                        event.callback.onDownloadSuccess(event.result)
                    is BleFileDownloadDispatchEvent.Failed ->
                        event.callback.onDownloadFailed(event.throwable, event.result)
                    else -> Unit
                }
            }
        }
    }

}
