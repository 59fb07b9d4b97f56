package com.prirotia.recording.card.lib

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.DiskUsageQueryCallback
import com.prirotia.recording.card.lib.callback.NoiseReductionModeCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.callback.RecordStateQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingFileListCallback
import com.prirotia.recording.card.lib.callback.RecordingGainCallback
import com.prirotia.recording.card.lib.callback.RecordingModeQueryCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.exception.ApiAuthenticationException
import com.prirotia.recording.card.lib.exception.DeviceVersionQueryTimeoutException
import com.prirotia.recording.card.lib.exception.DiskUsageQueryTimeoutException
import com.prirotia.recording.card.lib.exception.NoiseReductionModeTimeoutException
import com.prirotia.recording.card.lib.exception.RecordStateQueryTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingFileListTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingGainTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingModeQueryTimeoutException
import com.prirotia.recording.card.lib.model.RecordingFileListResult
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object RecordingCardSdk {
    /**
     * Volatile so that callers on any thread see a re-initialised runtime. Timeout handlers
     * compare against it by identity to detect a stale runtime.
     */
    @Volatile
    private var runtime: SdkRuntime? = null

    /**
     * All timeout and settle runnables run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onDeviceVersionQueryTimeout(
        callback: DeviceVersionQueryCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            // Drop the timeout if the SDK was re-initialised since the query started, or if a
            // newer query replaced this one. The callback identity check means a stale timer never
            // fails a newer caller.
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingDeviceVersionQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingDeviceVersionQuery = null
            current
        }
        // The payloads seen while waiting are included in the error to show what the device sent
        // instead of the expected reply.
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        // The callback runs outside the lock, so a callback that starts another query cannot
        // deadlock on this object.
        callback.onFailure(
            DeviceVersionQueryTimeoutException("queryDeviceVersion timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    fun queryDiskUsage(callback: DiskUsageQueryCallback) {
        queryDiskUsage(5000L, callback)
    }

    private fun onDiskUsageQueryTimeout(
        callback: DiskUsageQueryCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingDiskUsageQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingDiskUsageQuery = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            DiskUsageQueryTimeoutException("queryDiskUsage timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    fun queryNoiseReductionMode(callback: NoiseReductionModeCallback) {
        queryNoiseReductionMode(5000L, callback)
    }

    fun queryRecordState(callback: RecordStateQueryCallback) {
        queryRecordState(5000L, callback)
    }

    private fun onRecordStateQueryTimeout(
        callback: RecordStateQueryCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingRecordStateQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingRecordStateQuery = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            RecordStateQueryTimeoutException("queryRecordState timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    fun queryRecordingFileList(callback: RecordingFileListCallback) {
        // Listing uses a longer default than the 5000 ms single-reply queries.
        queryRecordingFileList(8000L, callback)
    }

    /**
     * Delivers whatever file entries have been collected once the settle timer fires, even if the
     * list is empty. The pending slot is cleared first, so the result is delivered at most once.
     */
    private fun onRecordingFileListSettled(runtime: SdkRuntime, callback: RecordingFileListCallback) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingRecordingFileListQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingRecordingFileListQuery = null
            // Both timers are cancelled while still holding the lock, so neither the timeout nor a
            // second settle can fire for a query that has already been delivered.
            mainHandler.removeCallbacks(current.timeoutRunnable)
            mainHandler.removeCallbacks(current.settleRunnable)
            current
        }
        if (runtime.config.enableLog) {
            "file-list settle: files=${pending.files.size}, frames=${pending.rawPayloads.size}, observed=${pending.observedPayloads.size}"
        }
        val files = pending.files.toList()
        // Hand out copies so callers cannot modify the buffered frames.
        val rawPayloads = pending.rawPayloads.map { it.copyOf() }
        callback.onSuccess(RecordingFileListResult(files, rawPayloads, pending.latestSourceMessage))
    }

    private fun onRecordingFileListTimeout(
        callback: RecordingFileListCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingRecordingFileListQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingRecordingFileListQuery = null
            // Only the settle timer is cancelled here, because this timeout runnable is the one
            // now running.
            mainHandler.removeCallbacks(current.settleRunnable)
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            RecordingFileListTimeoutException("queryRecordingFileList timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    fun queryRecordingGain(callback: RecordingGainCallback) {
        queryRecordingGain(5000L, callback)
    }

    fun queryRecordingMode(callback: RecordingModeQueryCallback) {
        queryRecordingMode(5000L, callback)
    }

    private fun onRecordingModeQueryTimeout(
        callback: RecordingModeQueryCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingRecordingModeQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingRecordingModeQuery = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            RecordingModeQueryTimeoutException("queryRecordingMode timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    fun queryUdiskMode(callback: UdiskModeCallback) {
        queryUdiskMode(5000L, callback)
    }

    private fun renameStreamingCaptureFile(sourceFile: File, targetFileName: String?): File {
        // A null, empty or whitespace-only target name keeps the capture under its original name.
        val trimmed = targetFileName?.trim().orEmpty()
        if (trimmed.isBlank()) {
            return sourceFile
        }
        val safeName = sanitizeDownloadFileName(trimmed)
        // The millisecond prefix keeps repeated captures with the same requested name from
        // overwriting each other. For example, "a.wav" becomes "streaming_<millis>_a.wav" in the
        // same directory.
        val renamed = File(sourceFile.parentFile, "streaming_${System.currentTimeMillis()}_$safeName")
        // If the rename fails, the caller still gets a usable file under its original name instead
        // of an error.
        return if (sourceFile.renameTo(renamed)) renamed else sourceFile
    }

    private fun requestAccessTokenFromServer(runtime: SdkRuntime): CloudAuthSession {
        // The request carries no parameters beyond the signed set, unlike the refresh call, which
        // adds refresh_token.
        val params = signedParams(runtime.config, emptyMap())
        val envelope = postApiForm(
            runtime.config.apiBaseUrl,
            "/api/auth/getAccessToken",
            params,
            enableLog = runtime.config.enableLog
        )
        // Only business code 1 counts as success. Any other code throws, using the server message
        // when one is present and a message with the code otherwise.
        if (envelope.code != 1) {
            if (runtime.config.enableLog) {
                "auth getAccessToken business failed: code=${envelope.code}, msg=${envelope.msg ?: "-"}"
            }
            throw ApiAuthenticationException(
                envelope.msg ?: "getAccessToken failed, code=${envelope.code}",
                envelope.code
            )
        }
        return parseTokenEnvelope(envelope, "getAccessToken")
    }

    private fun requestHotspotNetwork(
        runtime: SdkRuntime,
        connectivityManager: ConnectivityManager,
        ssid: String,
        password: String,
        timeoutMillis: Long
    ): Network {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()
        val latch = CountDownLatch(1)
        var network: Network? = null
        var error: Throwable? = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(available: Network) {
                network = available
                latch.countDown()
            }

            override fun onUnavailable() {
                error = IllegalStateException("connect hotspot unavailable")
                latch.countDown()
            }
        }
        connectivityManager.requestNetwork(request, callback)
        synchronized(this) {
            // Stored so cleanup can unregister the callback later. On success the callback stays
            // registered, which keeps the hotspot network requested after this returns.
            runtime.otaNetworkCallback = callback
        }
        // Blocks the calling thread for up to timeoutMillis. CountDownLatch orders the callback's
        // writes to network and error before this await returns, so they can be read below without
        // further locking.
        if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            // On timeout or failure the request is withdrawn before throwing, so the pending
            // network request does not outlive the call.
            cleanupOtaNetworkBinding(runtime, connectivityManager)
            throw IllegalStateException("connect hotspot timeout after ${timeoutMillis}ms")
        }
        val failure = error
        if (failure != null) {
            cleanupOtaNetworkBinding(runtime, connectivityManager)
            throw failure
        }
        return network ?: throw IllegalStateException("connect hotspot failed without network")
    }

    private fun requestNoiseReductionMode(
        requestedMode: Boolean?,
        timeoutMillis: Long,
        callback: NoiseReductionModeCallback
    ) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        // Any earlier noise-reduction call is failed with a replacement error first, so only one
        // callback is ever pending.
        clearPendingNoiseReductionMode(
            runtime,
            IllegalStateException("A previous noise reduction call was replaced by a new one.")
        )
        val timeoutRunnable = Runnable { onNoiseReductionModeTimeout(callback, timeoutMillis, runtime) }
        synchronized(this) {
            runtime.pendingNoiseReductionMode = PendingNoiseReductionMode(callback, timeoutRunnable, requestedMode)
        }
        // The timer is armed before the command is sent. A send that throws synchronously is then
        // cleared through the same path as any other failure.
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        // A null mode sends the query opcode, otherwise the set opcode with the on/off flag.
        val payload = if (requestedMode == null) {
            byteArrayOf(7)
        } else {
            byteArrayOf(12, (if (requestedMode) 1 else 0).toByte())
        }
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    if (requestedMode == null) "query_noise_reduction_mode" else "set_noise_reduction_mode",
                    "noise-reduction-${System.currentTimeMillis()}",
                    payload
                )
            )
        }.onFailure { clearPendingNoiseReductionMode(runtime, it) }
    }

    private fun onNoiseReductionModeTimeout(
        callback: NoiseReductionModeCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingNoiseReductionMode
            if (current == null || current.callback !== callback) return
            runtime.pendingNoiseReductionMode = null
            current
        }
        // The requested mode is included in the error, so a timed-out query (null) can be told
        // apart from a timed-out set.
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            NoiseReductionModeTimeoutException(
                "noise reduction call timeout after ${timeoutMillis}ms, request=${pending.requestedMode}, observed=$observed"
            )
        )
    }

    fun requestOtaHotspotInfo(callback: OtaHotspotInfoCallback) {
        // Hotspot setup uses the same 8000 ms default as file listing.
        requestOtaHotspotInfo(8000L, callback)
    }

    private fun onOtaHotspotInfoTimeout(
        callback: OtaHotspotInfoCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingOtaOpenWifi
            if (current == null || current.callback !== callback) return
            runtime.pendingOtaOpenWifi = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            IllegalStateException("requestOtaHotspotInfo timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    private fun requestRecordingGain(requestedGain: Int?, timeoutMillis: Long, callback: RecordingGainCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        // Gain is limited to 0..63. This fits in one byte, so the mask below never truncates; for
        // example, 63 is sent as the single byte 0x3F.
        require(requestedGain == null || requestedGain in 0..63) { "requestedGain must be in range 0..63." }
        val runtime = requireRuntime()
        // The same replace-then-arm order is used as for noise reduction, so at most one gain
        // callback is pending per runtime.
        clearPendingRecordingGain(
            runtime,
            IllegalStateException("A previous recording gain call was replaced by a new one.")
        )
        val timeoutRunnable = Runnable { onRecordingGainTimeout(callback, timeoutMillis, runtime) }
        synchronized(this) {
            runtime.pendingRecordingGain = PendingRecordingGain(callback, timeoutRunnable, requestedGain)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        // A null gain sends the query opcode, otherwise the set opcode with the gain value.
        val payload = if (requestedGain == null) {
            byteArrayOf(6)
        } else {
            byteArrayOf(11, (requestedGain and 0xFF).toByte())
        }
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    if (requestedGain == null) "query_recording_gain" else "set_recording_gain",
                    "recording-gain-${System.currentTimeMillis()}",
                    payload
                )
            )
        }.onFailure { clearPendingRecordingGain(runtime, it) }
    }

    private fun onRecordingGainTimeout(
        callback: RecordingGainCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingRecordingGain
            if (current == null || current.callback !== callback) return
            runtime.pendingRecordingGain = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            RecordingGainTimeoutException(
                "recording gain call timeout after ${timeoutMillis}ms, request=${pending.requestedGain}, observed=$observed"
            )
        )
    }

    private fun requestRefreshTokenFromServer(runtime: SdkRuntime, refreshToken: String): CloudAuthSession {
        // The refresh token is included in the signed parameters, so it is covered by the same
        // signature as the rest of the form.
        val params = signedParams(runtime.config, mapOf("refresh_token" to refreshToken))
        val envelope = postApiForm(
            runtime.config.apiBaseUrl,
            "/api/auth/refreshToken",
            params,
            enableLog = runtime.config.enableLog
        )
        if (envelope.code != 1) {
            if (runtime.config.enableLog) {
                "auth refreshToken business failed: code=${envelope.code}, msg=${envelope.msg ?: "-"}"
            }
            throw ApiAuthenticationException(
                envelope.msg ?: "refreshToken failed, code=${envelope.code}",
                envelope.code
            )
        }
        return parseTokenEnvelope(envelope, "refreshToken")
    }
}
