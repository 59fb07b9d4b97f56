package com.prirotia.recording.card.lib

import android.util.Base64
import com.prirotia.recording.card.lib.callback.BleFileDownloadCallback
import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object RecordingCardSdk {

    @Volatile
    private var runtime: SdkRuntime? = null

    private val authLock = Any()

    private const val CMD_DOWNLOAD_RECORDING_FILE_BLE = "download_recording_file_ble"

    private fun onBleDownloadTimeout(
        runtime: SdkRuntime,
        timeoutMillis: Long,
        callback: BleFileDownloadCallback
    ) {
        // Claim and clear the pending download under the lock, so a timeout and a completion
        // racing each other report it only once. The callback then runs outside the lock.
        val pending = synchronized(this) {
            // A timer left over from a replaced runtime must not touch the current one, so the
            // runtimes are compared by identity, not equality.
            if (this.runtime !== runtime) {
                return
            }
            val currentPending = runtime.pendingBleFileDownload ?: return
            runtime.pendingBleFileDownload = null
            currentPending
        }
        val result = pending.toResult(
            context = runtime.appContext,
            success = false,
            errorCode = null,
            errorMessage = "ble file download timeout after ${timeoutMillis}ms"
        )
        callback.onFailure(IllegalStateException("ble file download timeout after ${timeoutMillis}ms"), result)
    }

    private fun onBleDownloadTxFailed(
        fileName: String,
        runtime: SdkRuntime,
        e: Throwable
    ) {
        clearPendingBleFileDownload(runtime, e)
    }

    // startOffset is not sent: the device protocol always downloads from the beginning
    private fun sendBleDownloadCommand(
        runtime: SdkRuntime,
        bytes: ByteArray,
        fileName: String,
        startOffset: Long
    ) {
        runtime.connector.sendCommand(
            RecordingCommand(
                type = CMD_DOWNLOAD_RECORDING_FILE_BLE,
                rawBytes = bytes
            )
        )
    }

    private fun onWifiDownloadTimeout(
        runtime: SdkRuntime,
        timeoutMillis: Long,
        callback: WifiFileDownloadCallback
    ) {
        // Same claim-once rule as the BLE timeout: only the path that sets the pending download to
        // null reports it.
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val currentPending = runtime.pendingWifiFileDownload ?: return
            runtime.pendingWifiFileDownload = null
            currentPending
        }
        val result = pending.toResult(
            context = runtime.appContext,
            success = false,
            errorCode = null,
            errorMessage = "wifi file download timeout after ${timeoutMillis}ms"
        )
        callback.onFailure(IllegalStateException("wifi file download timeout after ${timeoutMillis}ms"), result)
    }

    private fun onWifiDownloadTxFailed(
        fileName: String,
        runtime: SdkRuntime,
        e: Throwable
    ) {
        clearPendingWifiFileDownload(runtime, e)
    }

    private fun writeWifiDownloadBytes(
        fileName: String,
        bytes: ByteArray,
        runtime: SdkRuntime
    ) {
        // Only the reference read is locked. The blocking write happens outside, so a slow socket
        // does not hold the SDK lock.
        val socket = synchronized(this) { runtime.hotspotSocket }
            ?: throw IllegalStateException("wifi socket is not connected, call connectHotspotSocket() first")
        if (!socket.isConnected || socket.isClosed || socket.isOutputShutdown) {
            throw IllegalStateException(
                "wifi socket is not writable: connected=${socket.isConnected}, closed=${socket.isClosed}, outShutdown=${socket.isOutputShutdown}"
            )
        }
        socket.getOutputStream().run {
            write(bytes)
            flush()
        }
    }

    private fun downloadToFile(
        url: String,
        outputFile: File,
        timeoutMillis: Long
    ): Long {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // HttpURLConnection takes Int milliseconds, so larger values are clamped to
            // Int.MAX_VALUE instead of overflowing to a negative timeout.
            connectTimeout = timeoutMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            readTimeout = timeoutMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            requestMethod = "GET"
            doInput = true
            useCaches = false
        }
        try {
            connection.connect()
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("firmware download failed http=${connection.responseCode}")
            }
            val total = copyStreamToFile(connection.inputStream, outputFile)
            // A 2xx response with an empty body still counts as a failure.
            if (total <= 0L) {
                throw IllegalStateException("firmware download empty body")
            }
            return total
        } finally {
            // This runs on every path, including the non-2xx and empty-body throws.
            connection.disconnect()
        }
    }

    private fun encryptCachePayload(plainText: String): String {
        val key = getOrCreateCheckDevKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Initialising without parameters lets the provider pick a fresh random IV on each call,
        // which is why the IV is read back afterwards.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv
        val ivText = Base64.encodeToString(iv, Base64.NO_WRAP)
        val payloadText = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        // Output is "iv:ciphertext", both Base64 without line breaks. Base64 never contains ':',
        // so a reader can split on the first colon. doFinal appends the GCM tag to the ciphertext.
        return "$ivText:$payloadText"
    }

    private fun ensureAccessToken(runtime: SdkRuntime, forceRefresh: Boolean): CloudAuthSession {
        ensureApiConfigured(runtime.config)
        // One lock for all callers, so concurrent requests share one token fetch instead of each
        // calling the server.
        return synchronized(authLock) {
            val nowSeconds = System.currentTimeMillis() / 1000L
            val cached = runtime.authSession
            if (!forceRefresh && cached != null && !isTokenExpired(runtime, cached, nowSeconds)) {
                return@synchronized cached
            }
            // If the refresh fails, this falls through to a full token request. If that also
            // fails, the exception propagates and the cached session stays in place.
            if (cached?.refreshToken != null && !isRefreshTokenExpired(cached, nowSeconds)) {
                // Fall back to a fresh access token when the refresh call fails
                val refreshed = runCatching {
                    requestRefreshTokenFromServer(runtime, cached.refreshToken)
                }.getOrElse {
                    requestAccessTokenFromServer(runtime)
                }
                runtime.authSession = refreshed
                return@synchronized refreshed
            }
            val authSession = requestAccessTokenFromServer(runtime)
            runtime.authSession = authSession
            authSession
        }
    }

    private fun ensureApiConfigured(config: RecordingCardConfig) {
        require(config.appKey.isNotBlank()) { "appKey is required for cloud API calls." }
        require(config.signKey.isNotBlank()) { "signKey is required for cloud API calls." }
        require(config.apiBaseUrl.isNotBlank()) { "apiBaseUrl is required for cloud API calls." }
    }

    private fun ensureStreamingCapture(runtime: SdkRuntime) {
        // This is a cheap check first. The file is opened outside the lock.
        val shouldStart = synchronized(this) {
            runtime.lastRecordingMode == RecordingMode.STREAMING && runtime.pendingStreamingCapture == null
        }
        if (!shouldStart) {
            return
        }
        runCatching {
            val outputFile = prepareDownloadOutputFile(
                appContext = runtime.appContext,
                fileName = "streaming_${System.currentTimeMillis()}.aac",
                transportPrefix = "streaming"
            )
            val outputStream = FileOutputStream(outputFile, false)
            synchronized(this) {
                // Check again, because another thread may have installed a capture while this one
                // was opening the file. The losing thread closes its own stream.
                if (runtime.pendingStreamingCapture == null) {
                    val capture = PendingStreamingCapture(
                        outputFile = outputFile,
                        outputStream = outputStream
                    )
                    runtime.pendingStreamingCapture = capture
                    startStreamingCaptureWriter(runtime, capture)
                } else {
                    runCatching { outputStream.close() }
                }
            }
        }
    }

    private fun extractCreatedAt(fileName: String): String? {
        val baseName = fileName.substringBeforeLast(".")
        // This takes the first underscore followed by 14 digits, e.g. "x_12345678901234.aac" gives
        // "1234-56-78 90:12:34". The digits are not checked as a real time.
        val matched = Regex("_(\\d{14})").find(baseName) ?: return null
        val raw = matched.groupValues.getOrNull(1) ?: return null
        if (raw.length != 14) {
            return null
        }
        return "${raw.substring(0, 4)}-${raw.substring(4, 6)}-${raw.substring(6, 8)} " +
            "${raw.substring(8, 10)}:${raw.substring(10, 12)}:${raw.substring(12, 14)}"
    }

    private fun finalizeStreamingCaptureOnStop(
        runtime: SdkRuntime,
        controlResult: RecordControlParseResult
    ) {
        // Take and clear the capture under the lock, so a repeated stop finalizes it only once.
        val capture = synchronized(this) {
            runtime.pendingStreamingCapture?.also {
                runtime.pendingStreamingCapture = null
            }
        } ?: return
        runAsync(
            onFailure = { }
        ) {
            // Stop the writer first, so bytesWritten and writerError are final before they are
            // read.
            stopStreamingCaptureWriter(capture)
            // A null stopSuccess counts as failure. Any capture not kept is deleted.
            val shouldKeep = controlResult.stopSuccess == true &&
                capture.bytesWritten > 0L &&
                capture.writerError == null
            if (shouldKeep) {
                val finalizedFile = renameStreamingCaptureFile(capture.outputFile, controlResult.stopFileName)
                // 拉起系统分享
                triggerSystemShareForAudio(runtime.appContext, finalizedFile)
            } else {
                runCatching {
                    capture.outputFile.delete()
                }
            }
        }
    }

    private fun finishBleDownloadOutput(
        pending: PendingBleFileDownload,
        success: Boolean
    ) {
        runCatching {
            // Flush only on success, but always close. Close errors are swallowed so the cleanup
            // continues.
            pending.outputStream?.run {
                if (success) {
                    flush()
                }
                close()
            }
        }
        pending.outputStream = null
        if (!success) {
            runCatching { pending.outputFile?.delete() }
            pending.outputFile = null
        }
    }

    private fun finishWifiDownloadOutput(
        pending: PendingWifiFileDownload,
        success: Boolean
    ) {
        runCatching {
            pending.outputStream?.run {
                if (success) {
                    flush()
                }
                close()
            }
        }
        pending.outputStream = null
        if (!success) {
            runCatching { pending.outputFile?.delete() }
        }
    }

    /**
     * 生成签名
     * @param source 待签名的参数
     * @param signKey 签名密钥
     * @return 签名结果（hex 小写）
     */
    private fun generateSign(
        source: Map<String, String>,
        signKey: String
    ): String {
        // 过滤掉 sign 字段本身后再参与签名
        val filtered = source.filterKeys { it != "sign" }
        // Keys are sorted by String natural order, which is case-sensitive and follows code-unit
        // order.
        val sorted = filtered.toSortedMap()
        // Keys and values are form-encoded, so a space becomes '+', e.g. {b="2", a="1 x"} gives
        // "a=1+x&b=2".
        val signStr = sorted.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signKey.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
        val encrypted = mac.doFinal(signStr.toByteArray(StandardCharsets.UTF_8))
        return buildString(encrypted.size * 2) {
            // Masking with 0xFF stops negative bytes from sign-extending, so each byte becomes
            // exactly two hex digits and the result is 64 characters long.
            encrypted.forEach { byte ->
                append(String.format("%02x", byte.toInt() and 0xFF))
            }
        }
    }
}
