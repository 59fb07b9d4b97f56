package com.prirotia.recording.card.lib

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.charset.StandardCharsets

object RecordingCardSdk {
    private const val API_PATH_CHECK_DEV = "/api/auth/checkDev"
    private const val API_PATH_GET_ACCESS_TOKEN = "/api/auth/getAccessToken"
    private const val API_PATH_REFRESH_TOKEN = "/api/auth/refreshToken"
    private const val API_PLATFORM_ANDROID = "android"

    private const val CHECK_DEV_CACHE_EXPIRE_MILLIS = 259200000L
    private const val CHECK_DEV_CACHE_FIELD = "payload_v1"
    private const val CHECK_DEV_CACHE_PREF = "recording_card_check_dev_cache"
    private const val CHECK_DEV_KEY_ALIAS = "recording_card_check_dev_key"
    private const val CHECK_DEV_SALT = ""
    private const val CHECK_DEV_SDK_VERSION = "1.0"

    private const val START_RECORD_COMMAND_CODE = 1
    private const val RECORD_CONTROL_COMMAND_CODE = 2
    private const val RECORDING_FILE_LIST_COMMAND_CODE = 3
    private const val WIFI_FILE_DOWNLOAD_COMMAND_CODE = 4
    private const val GAIN_QUERY_COMMAND_CODE = 6
    private const val NOISE_REDUCTION_QUERY_COMMAND_CODE = 7
    private const val GAIN_SET_COMMAND_CODE = 11
    private const val NOISE_REDUCTION_SET_COMMAND_CODE = 12
    private const val RECORDING_MODE_SWITCH_COMMAND_CODE = 13
    private const val RECORDING_MODE_QUERY_COMMAND_CODE = 14
    private const val WIFI_CONTROL_COMMAND_CODE = 243
    private const val SYNC_TIME_COMMAND_CODE = 229
    private const val OTA_OPEN_WIFI_COMMAND_CODE = 230
    private const val OTA_START_UPGRADE_COMMAND_CODE = 231
    private const val UDISK_MODE_COMMAND_CODE = 228
    private const val DELETE_RECORDING_FILE_COMMAND_CODE = 5
    private const val BATTERY_LEVEL_COMMAND_CODE = 0xE1
    private const val DEVICE_VERSION_COMMAND_CODE = 0xE3
    private const val DISK_USAGE_COMMAND_CODE = 0xE8

    private const val OTA_START_UPGRADE_SUCCESS_CODE = 1

    private const val WIFI_FILE_DOWNLOAD_START_SUB_CODE = 0x01
    private const val WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE = 0x00
    private const val WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE = 0x02
    private const val WIFI_FILE_DOWNLOAD_MAX_SIZE = 4_294_967_295L
    private const val DEFAULT_OTA_HTTP_PORT = 8080

    private const val LOG_TAG = "RecordingCardSdk"
    private const val SOCKET_RX_LOG_TAG = "RC_SOCKET_RX"
    private const val SOCKET_TX_LOG_TAG = "RC_SOCKET_TX"
    private const val STREAMING_CAPTURE_PREFIX = "streaming"
    private const val STREAMING_NOTIFY_UUID_FRAGMENT = ""
    private const val BLE_FILE_DOWNLOAD_SIZED_HEADER_MAX = 128L * 1024L * 1024L
    private const val STREAMING_CAPTURE_QUEUE_MAX = 4096
    private const val FILE_LIST_SETTLE_WINDOW_MILLIS = 1200L
    private const val DEFAULT_BLE_FILE_DOWNLOAD_TIMEOUT_MILLIS = 60_000L
    private const val DEFAULT_WIFI_FILE_DOWNLOAD_TIMEOUT_MILLIS = 15_000L
    private const val DEFAULT_UDISK_MODE_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_WIFI_CONTROL_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_RECORD_CONTROL_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_RECORD_STATE_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_RECORDING_FILE_LIST_TIMEOUT_MILLIS = 8_000L
    private const val DEFAULT_DELETE_RECORDING_FILE_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_DISK_USAGE_QUERY_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_DEVICE_VERSION_QUERY_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_BATTERY_LEVEL_QUERY_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_SYNC_TIME_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_RECORDING_GAIN_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_NOISE_REDUCTION_MODE_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_RECORDING_MODE_QUERY_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_RECORDING_MODE_SWITCH_TIMEOUT_MILLIS = 5_000L
    private const val DEFAULT_OTA_OPEN_WIFI_TIMEOUT_MILLIS = 8_000L
    private const val DEFAULT_OTA_CONNECT_TIMEOUT_MILLIS = 30_000L
    private const val DEFAULT_OTA_VERIFY_TIMEOUT_MILLIS = 6_000L
    private const val DEFAULT_OTA_E7_TIMEOUT_MILLIS = 8_000L
    private const val DEFAULT_OTA_PREPARE_TIMEOUT_MILLIS = 30_000L
    private const val DEFAULT_WIFI_SOCKET_CONNECT_TIMEOUT_MILLIS = 8_000L
    private const val WIFI_SOCKET_BUFFER_SIZE = 4096
    private const val MIN_STOP_RECORD_TIMEOUT_MILLIS = 20_000L

    private const val DEFAULT_WIFI_SOCKET_HOST = ""
    private const val DEFAULT_WIFI_SOCKET_PORT = 22000

    private const val DOWNLOAD_OUTPUT_DIR = "recording_card_downloads"
    private const val DOWNLOAD_OUTPUT_BLE_PREFIX = ""
    private const val DOWNLOAD_OUTPUT_WIFI_PREFIX = "wifi"

    private const val DEFAULT_SHARE_TITLE = ""

    @Volatile
    private var runtime: SdkRuntime? = null

    private val MAC_ADDRESS_REGEX = Regex("")

    internal val mainHandler = Handler(Looper.getMainLooper())

    private val authLock = Any()

    internal fun abortStreamingCapture(
        runtime: SdkRuntime,
        reason: String?
    ) {
        val pending = synchronized(this) {
            val current = runtime.pendingStreamingCapture
            if (current != null) {
                runtime.pendingStreamingCapture = null
            }
            current
        } ?: return

        pending.stopping = true
        pending.queue.clear()
        pending.queue.offer(ByteArray(0))
        pending.writerThread?.runCatching { join(500) }
        runCatching { pending.outputStream.close() }
        runCatching { pending.outputFile.delete() }
        if (runtime.config.enableLog) {
            "streaming capture aborted: reason=${reason ?: "-"}"
        }
    }

    private fun appendBytes(origin: ByteArray, extra: ByteArray): ByteArray {
        if (origin.isEmpty()) return extra
        if (extra.isEmpty()) return origin
        val merged = ByteArray(origin.size + extra.size)
        System.arraycopy(origin, 0, merged, 0, origin.size)
        System.arraycopy(extra, 0, merged, origin.size, extra.size)
        return merged
    }

    private fun authApiName(path: String): String {
        return when (path) {
            API_PATH_CHECK_DEV -> "checkDev"
            API_PATH_GET_ACCESS_TOKEN -> "getAccessToken"
            API_PATH_REFRESH_TOKEN -> "refreshToken"
            else -> path
        }
    }

    @Throws(InterruptedException::class)
    private fun awaitLocalNetworkOnHotspot(
        deadlineMillis: Long,
        hotspotPrefix: String?
    ) {
        val prefix = hotspotPrefix ?: return
        if (prefix.isBlank()) return
        while (System.currentTimeMillis() < deadlineMillis) {
            val localAddress = currentLocalIpv4Address()
            if (!localAddress.isNullOrBlank() && localAddress.startsWith("$prefix.")) {
                return
            }
            Thread.sleep(120L)
        }
        val localAddress = currentLocalIpv4Address() ?: "-"
        throw IllegalStateException(
            "" + prefix + "" + localAddress + ")"
        )
    }

    @Throws(InterruptedException::class)
    private fun awaitWifiHotspotReady(
        runtime: SdkRuntime,
        deadlineMillis: Long
    ) {
        while (System.currentTimeMillis() < deadlineMillis) {
            var isWifiControlPending = false
            var hasWifiOpenSuccess = false
            synchronized(this) {
                isWifiControlPending = runtime.pendingWifiControl?.requestedEnable == true
                hasWifiOpenSuccess = runtime.latestWifiOpenInfo?.success == true
            }
            if (hasWifiOpenSuccess) {
                return
            }
            if (!isWifiControlPending) {
                break
            }
            Thread.sleep(120L)
        }
        throw IllegalStateException("")
    }

    private fun buildBleFileDownloadCommand(fileNameBytes: ByteArray): ByteArray {
        val packet = ByteArray(fileNameBytes.size + 2)
        packet[0] = WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte()
        packet[1] = fileNameBytes.size.toByte()
        System.arraycopy(fileNameBytes, 0, packet, 2, fileNameBytes.size)
        return packet
    }

    private fun buildDownloadSuccessMessage(
        appContext: Context,
        outputFile: File?,
        baseMessage: String?
    ): String {
        if (outputFile == null) {
            return baseMessage.orEmpty()
        }
        val absolutePath = outputFile.absolutePath
        val shareUri = createShareUriString(appContext, outputFile)
        val prefix = if (baseMessage.isNullOrBlank()) ""
        else baseMessage
        return buildString {
            append(prefix)
            append("; localFile=")
            append(absolutePath)
            if (shareUri != null) {
                append("; shareUri=")
                append(shareUri)
            }
        }
    }

    private fun buildFileDownloadCommand(fileNameBytes: ByteArray, startOffset: Long): ByteArray {
        val packet = ByteArray(fileNameBytes.size + 6)
        packet[0] = WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte()
        packet[1] = ((startOffset shr 24) and 0xFF).toByte()
        packet[2] = ((startOffset shr 16) and 0xFF).toByte()
        packet[3] = ((startOffset shr 8) and 0xFF).toByte()
        packet[4] = (startOffset and 0xFF).toByte()
        packet[5] = fileNameBytes.size.toByte()
        System.arraycopy(fileNameBytes, 0, packet, 6, fileNameBytes.size)
        return packet
    }

    private fun buildMultipartBody(params: Map<String, String>, boundary: String): ByteArray {
        val builder = StringBuilder()
        params.forEach { (key, value) ->
            builder.append("--").append(boundary).append("\r\n")
            builder.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
            builder.append(value).append("\r\n")
        }
        builder.append("--").append(boundary).append("--\r\n")
        return builder.toString().toByteArray(StandardCharsets.UTF_8)
    }

    private fun buildWifiFileDownloadCommand(fileNameBytes: ByteArray): ByteArray {
        return buildFileDownloadCommand(fileNameBytes, 0L)
    }

    private fun cleanupOtaNetworkBinding(
        runtime: SdkRuntime,
        connectivityManager: ConnectivityManager
    ) {
        val callback = synchronized(this) {
            val currentCallback = runtime.otaNetworkCallback
            runtime.otaNetworkCallback = null
            runtime.otaBoundNetwork = null
            currentCallback
        }
        connectivityManager.bindProcessToNetwork(null)
        callback?.runCatching {
            connectivityManager.unregisterNetworkCallback(this)
        }
    }

    internal fun clearPendingBatteryLevelQuery(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            runtime.pendingBatteryLevelQuery?.also {
                runtime.pendingBatteryLevelQuery = null
                mainHandler.removeCallbacks(it.timeoutRunnable)
            }
        } ?: return
        error?.let(pending.callback::onFailure)
    }

    internal fun clearPendingBleFileDownload(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            runtime.pendingBleFileDownload?.also {
                runtime.pendingBleFileDownload = null
                mainHandler.removeCallbacks(it.timeoutRunnable)
            }
        } ?: return
        finishBleDownloadOutput(pending, false)
        error?.let {
            pending.callback.onFailure(it, pending.toResult(runtime.appContext, false, null, it.message))
        }
    }

    internal fun clearPendingDeleteRecordingFile(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            runtime.pendingDeleteRecordingFile?.also {
                runtime.pendingDeleteRecordingFile = null
                mainHandler.removeCallbacks(it.timeoutRunnable)
            }
        } ?: return
        error?.let(pending.callback::onFailure)
    }

    internal fun clearPendingDeviceVersionQuery(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            runtime.pendingDeviceVersionQuery?.also {
                runtime.pendingDeviceVersionQuery = null
                mainHandler.removeCallbacks(it.timeoutRunnable)
            }
        } ?: return
        error?.let(pending.callback::onFailure)
    }

    internal fun clearPendingDiskUsageQuery(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            runtime.pendingDiskUsageQuery?.also {
                runtime.pendingDiskUsageQuery = null
                mainHandler.removeCallbacks(it.timeoutRunnable)
            }
        } ?: return
        error?.let(pending.callback::onFailure)
    }

    internal fun clearPendingNoiseReductionMode(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            runtime.pendingNoiseReductionMode?.also {
                runtime.pendingNoiseReductionMode = null
                mainHandler.removeCallbacks(it.timeoutRunnable)
            }
        } ?: return
        error?.let(pending.callback::onFailure)
    }

}
