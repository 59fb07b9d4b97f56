package com.prirotia.recording.card.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.prirotia.recording.card.lib.callback.OtaUpgradeStartCallback
import com.prirotia.recording.card.lib.callback.RecordingModeSwitchCallback
import com.prirotia.recording.card.lib.callback.SyncTimeCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.exception.RecordingCardSdkNotInitializedException
import com.prirotia.recording.card.lib.exception.RecordingModeSwitchTimeoutException
import com.prirotia.recording.card.lib.exception.SyncTimeTimeoutException
import com.prirotia.recording.card.lib.exception.UdiskModeTimeoutException
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit

object RecordingCardSdk {
    private const val TAG = "RecordingCardSdk"
    private const val PREF_NAME = "recording_card_check_dev_cache"
    private const val PREF_KEY_PAYLOAD = "payload_v1"

    /**
     * This is read without a lock in requireRuntime and the log checks, so writes must be visible
     * across threads.
     */
    @Volatile
    private var runtime: SdkRuntime? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    // Queries the U-disk mode when requestedMode is null, otherwise sets it.
    private fun requestUdiskMode(
        requestedMode: Boolean?,
        timeoutMillis: Long,
        callback: UdiskModeCallback
    ) {
        // A zero or negative delay would post the timeout at once, so it is rejected before any
        // state changes.
        require(timeoutMillis > 0) { "timeoutMillis must be greater than 0." }

        val activeRuntime = requireRuntime()
        // Only one U-disk call can be pending at a time. The earlier caller is failed here before
        // its slot is overwritten below.
        clearPendingUdiskMode(
            runtime = activeRuntime,
            error = IllegalStateException("A previous U-disk mode call was replaced by a new one.")
        )

        // This timeout only acts if the SDK runtime and the pending callback are still the ones
        // captured here. A timeout left over from a replaced call or an earlier runtime therefore
        // returns without touching the newer request.
        val timeoutToken = Runnable {
            val pending = synchronized(this) {
                if (runtime !== activeRuntime) {
                    return@Runnable
                }
                val current = activeRuntime.pendingUdiskMode ?: return@Runnable
                if (current.callback !== callback) {
                    return@Runnable
                }
                activeRuntime.pendingUdiskMode = null
                current
            }
            val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
            callback.onFailure(
                UdiskModeTimeoutException(
                    "U-disk mode call timeout after ${timeoutMillis}ms, request=${pending.requestedMode}, observed=$observed"
                )
            )
        }

        // The pending entry is stored and the timeout is armed before the command is sent, so a
        // reply that arrives quickly still finds the entry.
        synchronized(this) {
            activeRuntime.pendingUdiskMode = PendingUdiskMode(
                callback = callback,
                timeoutToken = timeoutToken,
                requestedMode = requestedMode
            )
        }
        mainHandler.postDelayed(timeoutToken, timeoutMillis)

        val payload = if (requestedMode == null) {
            byteArrayOf(0xE4.toByte())
        } else {
            byteArrayOf(0xE4.toByte(), if (requestedMode) 0x01 else 0x00)
        }
        // If sending fails, the pending entry is cleared with that error instead of waiting for
        // the timeout.
        runCatching {
            activeRuntime.connector.sendCommand(
                RecordingCommand(
                    type = if (requestedMode == null) "query_udisk_mode" else "set_udisk_mode",
                    requestId = "udisk-mode-${System.currentTimeMillis()}",
                    payload = payload
                )
            )
        }.onFailure { error ->
            clearPendingUdiskMode(
                runtime = activeRuntime,
                error = error
            )
        }
    }

    private fun requireRuntime(): SdkRuntime {
        return runtime
            ?: throw RecordingCardSdkNotInitializedException(
                "RecordingCardSdk is not initialized. Call initialize(...) first."
            )
    }

    /**
     * Only failures are reported here, posted to the main thread. The action has to deliver its
     * own success result.
     */
    private fun runAsync(onFailure: (Throwable) -> Unit, action: () -> Unit) {
        Thread {
            runCatching {
                action()
            }.onFailure { error ->
                mainHandler.post { onFailure(error) }
            }
        }.start()
    }

    private fun signedParams(
        config: RecordingCardConfig,
        extra: Map<String, String>
    ): Map<String, String> {
        // An insertion-ordered map keeps the parameters in the order they are added. The sign is
        // computed over everything added before it and is then stored last.
        val params = linkedMapOf<String, String>()
        params["auth_code"] = config.appKey.trim()
        // Unix time in seconds, not milliseconds.
        params["timestamp"] = (System.currentTimeMillis() / 1000L).toString()
        params["platform"] = "android"
        // Extra entries can overwrite the base keys above, because they are put in afterwards.
        params.putAll(extra)
        params["sign"] = generateSign(source = params, signKey = config.signKey)
        return params
    }

    private fun sanitizeDownloadFileName(fileName: String): String {
        val trimmed = fileName.trim().ifBlank { "recording.bin" }
        // A run of separators or whitespace becomes one underscore, for example " my file:1.wav "
        // becomes "my_file_1.wav". A blank name becomes "recording.bin".
        return trimmed.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
    }

    private fun saveCheckDevCache(context: Context, cache: CheckDevCache) {
        // The stored text is "mac|hash|millis" before it is encrypted. A '|' inside a field would
        // make the split ambiguous when the value is read back.
        val payload = listOf(
            cache.macAddress,
            cache.devHash,
            cache.cachedAtMillis.toString()
        ).joinToString(separator = "|")
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY_PAYLOAD, encryptCachePayload(payload))
            .apply()
    }

    // Fails the pending OTA start call if the device did not answer in time.
    private fun sendOtaUpgradeCommandTimeout(
        callback: OtaUpgradeStartCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        // The same identity checks as the U-disk timeout apply: a stale timer for a replaced call
        // or runtime does nothing.
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val current = runtime.pendingOtaStartUpgrade ?: return
            if (current.callback !== callback) {
                return
            }
            runtime.pendingOtaStartUpgrade = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            IllegalStateException(
                "sendOtaUpgradeCommand timeout after ${timeoutMillis}ms, observed=$observed"
            )
        )
    }

    private fun startHotspotSocketReadLoop(
        runtime: SdkRuntime,
        socket: Socket,
        host: String,
        port: Int
    ) {
        val thread = Thread {
            try {
                val buffer = ByteArray(4096)
                val input = socket.getInputStream()
                while (true) {
                    // read returns -1 at end of stream. It never returns 0 here because the buffer
                    // is not empty.
                    val length = input.read(buffer)
                    if (length <= 0) {
                        if (runtime.config.enableLog) {
                            Log.d(TAG, "hotspot socket stream ended -> $host:$port")
                        }
                        closeHotspotSocketInternal(
                            runtime = runtime,
                            notifyListeners = true,
                            cause = null
                        )
                        return@Thread
                    }
                    // The buffer is reused on every read, so each chunk is copied before it is
                    // passed on.
                    val payload = buffer.copyOf(length)
                    if (runtime.config.enableLog) {
                        Log.d(TAG, "hotspot socket rx len=${payload.size}, hex=${payload.toHexString()}")
                        Log.d(
                            TAG,
                            "socket rx host=$host, port=$port, len=${payload.size}, hex=${payload.toHexPreview()}, ascii=${payload.toAsciiPreview()}"
                        )
                    }
                    // Every chunk reaches the file-download handling first and the hotspot data
                    // listeners second.
                    processWifiFileDownloadPayload(runtime = runtime, payload = payload)
                    dispatchHotspotSocketData(
                        runtime = runtime,
                        payload = payload
                    )
                }
            } catch (error: Throwable) {
                // A failure caused by our own close or a replaced socket is not reported as an error.
                val expectedClose = synchronized(this) {
                    runtime.hotspotSocketClosing || runtime.hotspotSocket !== socket
                }
                if (!expectedClose && runtime.config.enableLog) {
                    Log.w(TAG, "hotspot socket read failed -> ${error.message}")
                }
                closeHotspotSocketInternal(
                    runtime = runtime,
                    notifyListeners = true,
                    cause = if (expectedClose) null else error
                )
            }
        }
        thread.name = "rc-hotspot-socket-read"
        // The thread is recorded before it starts, so a close that runs right after this can find
        // it.
        synchronized(this) {
            runtime.hotspotSocketReadThread = thread
        }
        thread.start()
    }

    private fun launchSystemShare(context: Context, uri: Uri) {
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. The chooser below needs it too.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                clipData = android.content.ClipData.newUri(context.contentResolver, "recording", uri)
            }
            context.startActivity(Intent.createChooser(intent, "分享录音").apply {
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            })
        }.onFailure { error ->
            if (runtime?.config?.enableLog == true) {
                Log.w(TAG, "share intent launch failed: ${error.message}")
            }
        }
    }

    private fun triggerSystemShareForAudio(appContext: Context, outputFile: File?) {
        if (outputFile == null || !outputFile.exists()) {
            return
        }
        runCatching {
            // The authority must match a provider declared as "<package>.fileprovider". A file
            // outside that provider's paths makes this call throw, and the error is logged below.
            FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                outputFile
            )
        }.onSuccess { uri ->
            mainHandler.post {
                launchSystemShare(context = appContext, uri = uri)
            }
        }.onFailure { error ->
            if (runtime?.config?.enableLog == true) {
                Log.w(TAG, "share uri build failed: ${error.message}")
            }
        }
    }

    private fun ByteArray.toHexString(): String {
        if (isEmpty()) {
            return "(empty)"
        }
        return joinToString(separator = " ") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
    }

    /**
     * With 100 bytes this shows the first 64 as hex, then " ...(len=100)".
     */
    private fun ByteArray.toHexPreview(maxBytes: Int = 64): String {
        if (isEmpty()) {
            return ""
        }
        val count = minOf(size, maxBytes)
        val prefix = copyOfRange(0, count).joinToString(separator = " ") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
        return if (size > count) {
            "$prefix ...(len=$size)"
        } else {
            prefix
        }
    }

    private fun ByteArray.toAsciiPreview(maxBytes: Int = 64): String {
        if (isEmpty()) {
            return ""
        }
        val count = minOf(size, maxBytes)
        // The 16 extra characters leave room for the "...(len=N)" suffix.
        val text = buildString(count + 16) {
            for (index in 0 until count) {
                val value = this@toAsciiPreview[index].toInt() and 0xFF
                // Only printable ASCII from 0x20 to 0x7E is kept. Every other byte shows as '.'.
                append(if (value in 0x20..0x7E) value.toChar() else '.')
            }
            if (this@toAsciiPreview.size > count) {
                append("...(len=").append(this@toAsciiPreview.size).append(')')
            }
        }
        return text
    }

    private fun startStreamingCaptureWriter(runtime: SdkRuntime, capture: PendingStreamingCapture) {
        val writerThread = Thread(
            {
                // Drains queued chunks until stopped and the queue is empty.
                while (!capture.stopping || capture.queue.isNotEmpty()) {
                    val chunk = capture.queue.poll(200, TimeUnit.MILLISECONDS)
                    if (chunk == null || chunk.isEmpty()) {
                        continue
                    }
                    capture.outputStream.write(chunk)
                    capture.bytesWritten += chunk.size
                }
                capture.outputStream.flush()
            },
            "rc-streaming-capture-writer"
        ).apply {
            // A daemon thread does not keep the process alive if the capture is never stopped.
            isDaemon = true
            // A write failure ends the writer. The error is kept in writerError for the capture's
            // owner instead of being thrown anywhere.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, error ->
                capture.writerError = error
                if (runtime.config.enableLog) {
                    Log.w(TAG, "streaming capture writer uncaught: ${error.message}")
                }
            }
        }
        writerThread.start()
        capture.writerThread = writerThread
    }

    private fun stopStreamingCaptureWriter(capture: PendingStreamingCapture) {
        capture.stopping = true
        capture.writerThread?.let { thread ->
            runCatching {
                // The wait is bounded to 2 s. After that the stream is flushed and closed whether
                // or not the writer has finished draining the queue.
                thread.join(2000)
            }
        }
        runCatching { capture.outputStream.flush() }
        runCatching { capture.outputStream.close() }
    }

    // Fails the pending time sync call if the device did not answer in time.
    private fun syncDeviceTimeTimeout(
        callback: SyncTimeCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val current = runtime.pendingSyncTime ?: return
            if (current.callback !== callback) {
                return
            }
            runtime.pendingSyncTime = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            SyncTimeTimeoutException(
                "syncDeviceTime timeout after ${timeoutMillis}ms, observed=$observed"
            )
        )
    }

    // Fails the pending recording mode switch if the device did not answer in time.
    private fun switchRecordingModeTimeout(
        callback: RecordingModeSwitchCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val current = runtime.pendingRecordingModeSwitch ?: return
            if (current.callback !== callback) {
                return
            }
            runtime.pendingRecordingModeSwitch = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            RecordingModeSwitchTimeoutException(
                "switchRecordingMode timeout after ${timeoutMillis}ms, mode=${pending.mode}, observed=$observed"
            )
        )
    }
}
