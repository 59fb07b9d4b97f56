/*
 * Drives a recording card device and its cloud checks from one shared SdkRuntime that initialize
 * builds and release or a second initialize tears down. Each device request follows the same path:
 * fill a single pending slot, post a timeout on the main looper, and send a byte command through
 * the connector. A handle*Response method then parses an incoming payload, empties the slot under
 * this object's monitor and calls the callback, so a reply, a timeout or a replacing call
 * completes a request at most once. File downloads over BLE or the hotspot TCP socket run a small
 * state machine that buffers bytes, writes the body to a file and offers the saved file to the
 * system share sheet. OTA support stores a firmware file, joins the device hotspot on Android 10+,
 * serves the file from a local HTTP server and sends its URL to the device. connectSdk first runs
 * a device check signed with HMAC-SHA256 and caches a successful result, encrypted with an
 * AndroidKeyStore key, before calling connect.
 */
package com.prirotia.recording.card.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.prirotia.recording.card.lib.callback.BatteryLevelQueryCallback
import com.prirotia.recording.card.lib.callback.BleConnectionStateListener
import com.prirotia.recording.card.lib.callback.BleFileDownloadCallback
import com.prirotia.recording.card.lib.callback.DeleteRecordingFileCallback
import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.DiskUsageQueryCallback

import com.prirotia.recording.card.lib.callback.NoiseReductionModeCallback
import com.prirotia.recording.card.lib.callback.OtaCommunicationCloseCallback
import com.prirotia.recording.card.lib.callback.OtaCommunicationInitCallback
import com.prirotia.recording.card.lib.callback.OtaFirmwarePrepareCallback
import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeStartCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeVerifyCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.RecordStateQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.RecordingFileListCallback
import com.prirotia.recording.card.lib.callback.RecordingGainCallback
import com.prirotia.recording.card.lib.callback.RecordingModeQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingModeSwitchCallback
import com.prirotia.recording.card.lib.callback.SyncTimeCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.callback.WifiSocketCloseCallback
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback
import com.prirotia.recording.card.lib.callback.WifiSocketDataListener
import com.prirotia.recording.card.lib.core.RecordingCardConnector
import com.prirotia.recording.card.lib.exception.ApiAuthenticationException
import com.prirotia.recording.card.lib.exception.BatteryLevelQueryTimeoutException
import com.prirotia.recording.card.lib.exception.DeleteRecordingFileFailedException
import com.prirotia.recording.card.lib.exception.DeleteRecordingFileTimeoutException
import com.prirotia.recording.card.lib.exception.DeviceVersionQueryTimeoutException
import com.prirotia.recording.card.lib.exception.DiskUsageQueryTimeoutException
import com.prirotia.recording.card.lib.exception.NoiseReductionModeFailedException
import com.prirotia.recording.card.lib.exception.NoiseReductionModeTimeoutException
import com.prirotia.recording.card.lib.exception.RecordControlFailedException
import com.prirotia.recording.card.lib.exception.RecordControlTimeoutException
import com.prirotia.recording.card.lib.exception.RecordStateQueryTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingCardSdkNotInitializedException
import com.prirotia.recording.card.lib.exception.RecordingFileListTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingGainFailedException
import com.prirotia.recording.card.lib.exception.RecordingGainTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingModeQueryFailedException
import com.prirotia.recording.card.lib.exception.RecordingModeQueryTimeoutException
import com.prirotia.recording.card.lib.exception.RecordingModeSwitchFailedException
import com.prirotia.recording.card.lib.exception.RecordingModeSwitchTimeoutException
import com.prirotia.recording.card.lib.exception.SyncTimeTimeoutException
import com.prirotia.recording.card.lib.exception.UdiskModeTimeoutException
import com.prirotia.recording.card.lib.exception.WifiControlTimeoutException
import com.prirotia.recording.card.lib.model.BatteryLevelQueryResult
import com.prirotia.recording.card.lib.model.BleFileDownloadResult
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.DeleteRecordingFileResult
import com.prirotia.recording.card.lib.model.DeviceVersionQueryResult
import com.prirotia.recording.card.lib.model.DiskUsageQueryResult
import com.prirotia.recording.card.lib.model.NoiseReductionModeResult
import com.prirotia.recording.card.lib.model.OtaCommunicationCloseResult
import com.prirotia.recording.card.lib.model.OtaCommunicationInitResult
import com.prirotia.recording.card.lib.model.OtaFirmwarePrepareResult
import com.prirotia.recording.card.lib.model.OtaHotspotInfoResult
import com.prirotia.recording.card.lib.model.OtaSessionState
import com.prirotia.recording.card.lib.model.OtaUpgradeStartResult
import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.RecordControlResult
import com.prirotia.recording.card.lib.model.RecordState
import com.prirotia.recording.card.lib.model.RecordStateQueryResult
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.RecordingFileInfo
import com.prirotia.recording.card.lib.model.RecordingFileListResult
import com.prirotia.recording.card.lib.model.RecordingGainResult
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.model.RecordingModeQueryResult
import com.prirotia.recording.card.lib.model.RecordingModeSwitchResult
import com.prirotia.recording.card.lib.model.SdkInitializeResult
import com.prirotia.recording.card.lib.model.SyncTimeResult
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.model.UdiskModeResult
import com.prirotia.recording.card.lib.model.WifiControlResult
import com.prirotia.recording.card.lib.model.WifiFileDownloadResult
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Singleton entry point. All mutable state lives in one SdkRuntime, and re-initializing replaces
 * it as a whole. Writes to pending requests and OTA fields are guarded by this object's monitor.
 * Kotlin object, so there is a single instance per class loader and any state it holds is shared
 * by every caller. In the nested result classes rawPayload is a ByteArray, so the generated equals
 * and hashCode compare it by reference: two results holding identical bytes are not equal.
 */
@Suppress(
    "LargeClass",
    "LongMethod",
    "TooGenericExceptionCaught",
    "SwallowedException",
)
object RecordingCardSdk {
    /**
     * Paths appended to config.apiBaseUrl by postApiForm and postApiMultipart. authApiName turns
     * each of them into a short name for log text and exception messages, and any other path is
     * used as given.
     */
    private const val API_PATH_CHECK_DEV = "/api/auth/checkDev"
    private const val API_PATH_GET_ACCESS_TOKEN = "/api/auth/getAccessToken"
    private const val API_PATH_REFRESH_TOKEN = "/api/auth/refreshToken"
    private const val API_PLATFORM_ANDROID = "android"

    /**
     * 259200000 ms is three days, the same span as CHECK_DEV_CACHE_TTL_MILLIS, which
     * verifyDeviceBeforeConnect compares against the age of a cached device check.
     */
    private const val CHECK_DEV_CACHE_EXPIRE_MILLIS = 259200000L
    private const val CHECK_DEV_CACHE_FIELD = "payload_v1"
    private const val CHECK_DEV_CACHE_PREF = "recording_card_check_dev_cache"
    private const val CHECK_DEV_KEY_ALIAS = "recording_card_check_dev_key"
    private const val CHECK_DEV_SDK_VERSION = "1.0"

    /**
     * Opcodes written as the first byte of command payloads. The reply parsers check that a
     * reply's first byte echoes the same code; for example queryBatteryLevel sends the single byte
     * 0xE1 and parseBatteryLevelResponse accepts only payloads that start with 0xE1.
     */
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
    /**
     * 243 is 0xF3, the same value as CMD_WIFI_CONTROL, which controlWifi sends and
     * parseWifiControlResponse checks.
     */
    private const val WIFI_CONTROL_COMMAND_CODE = 243
    private const val SYNC_TIME_COMMAND_CODE = 229
    /**
     * 230 and 231 are 0xE6 and 0xE7, which are also the step labels reported through
     * OtaFlowCallback.onStep during the OTA flow.
     */
    private const val OTA_OPEN_WIFI_COMMAND_CODE = 230
    private const val OTA_START_UPGRADE_COMMAND_CODE = 231
    private const val UDISK_MODE_COMMAND_CODE = 228
    /**
     * 5 is also the value of DELETE_RECORDING_FILE_COMMAND_TYPE, which deleteRecordingFile writes
     * and parseDeleteRecordingFileResponse checks.
     */
    private const val DELETE_RECORDING_FILE_COMMAND_CODE = 5
    private const val BATTERY_LEVEL_COMMAND_CODE = 0xE1
    private const val DEVICE_VERSION_COMMAND_CODE = 0xE3
    private const val DISK_USAGE_COMMAND_CODE = 0xE8

    /**
     * parseOtaStartUpgradeAck treats status byte 1 as acceptance. Every other status is still
     * delivered through onSuccess, with success false, so callers must look at the result rather
     * than at which callback ran.
     */
    private const val OTA_START_UPGRADE_SUCCESS_CODE = 1

    /**
     * Second byte of download frames: 04 01 opens a transfer, 04 02 ends it successfully and 04 00
     * either rejects it before start or ends it with a failure. Because 0x00 serves both cases,
     * the state machines tell them apart by the state they are in when the frame arrives.
     */
    private const val WIFI_FILE_DOWNLOAD_START_SUB_CODE = 0x01
    private const val WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE = 0x00
    private const val WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE = 0x02
    /**
     * 4294967295 is the largest value a 32-bit unsigned size field can hold; the Wi-Fi start-frame
     * check compares against UInt.MAX_VALUE, which has the same value.
     */
    private const val WIFI_FILE_DOWNLOAD_MAX_SIZE = 4_294_967_295L
    /**
     * Port of the OTA HTTP server when connectHotspotAndInitCommunication is given no httpPort;
     * the same port is written into the upgrade URL sent to the device.
     */
    private const val DEFAULT_OTA_HTTP_PORT = 8080

    private const val LOG_TAG = "RecordingCardSdk"
    private const val SOCKET_RX_LOG_TAG = "RC_SOCKET_RX"
    private const val SOCKET_TX_LOG_TAG = "RC_SOCKET_TX"
    /**
     * Passed as the transport prefix for streaming captures, so the file becomes
     * streaming_<millis>_streaming_<millis>.aac: the inner part comes from ensureStreamingCapture
     * and the outer part from prepareDownloadOutputFile.
     */
    private const val STREAMING_CAPTURE_PREFIX = "streaming"
    private const val STREAMING_NOTIFY_UUID_FRAGMENT = ""
    /**
     * A 32-bit value right after the BLE start frame is taken as the file size only if it lies in
     * 1..134217728 (128 MiB). Outside that range those four bytes are treated as body data and
     * only the end frame decides when the transfer is complete.
     */
    private const val BLE_FILE_DOWNLOAD_SIZED_HEADER_MAX = 128L * 1024L * 1024L
    private const val STREAMING_CAPTURE_QUEUE_MAX = 4096
    /**
     * After each parsed file-list frame the settle task is pushed this far into the future, so the
     * list is delivered 1.2 s after the last frame arrives, provided the overall query timeout has
     * not fired first.
     */
    private const val FILE_LIST_SETTLE_WINDOW_MILLIS = 1200L
    /**
     * Defaults used by the overloads that take only a callback, for example
     * queryDiskUsage(callback); the overloads with a timeout parameter require a positive value
     * from the caller.
     */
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
    /**
     * requestOtaHotspotInfo(callback) passes this 8 s value, while the two-parameter
     * requestOtaHotspotInfo declares its own 30 s default.
     */
    private const val DEFAULT_OTA_OPEN_WIFI_TIMEOUT_MILLIS = 8_000L
    /**
     * Default timeout of connectHotspotAndInitCommunication; it bounds the network join and,
     * separately, the device socket connect, so the whole call can take longer than this.
     */
    private const val DEFAULT_OTA_CONNECT_TIMEOUT_MILLIS = 30_000L
    private const val DEFAULT_OTA_VERIFY_TIMEOUT_MILLIS = 6_000L
    /**
     * Default timeout of sendOtaUpgradeCommand when the caller gives none.
     */
    private const val DEFAULT_OTA_E7_TIMEOUT_MILLIS = 8_000L
    private const val DEFAULT_OTA_PREPARE_TIMEOUT_MILLIS = 30_000L
    private const val DEFAULT_WIFI_SOCKET_CONNECT_TIMEOUT_MILLIS = 8_000L
    /**
     * Size of each read from the hotspot socket. A single read hands at most this many bytes to
     * the download parser and the data listeners, so larger device writes arrive as several
     * packets.
     */
    private const val WIFI_SOCKET_BUFFER_SIZE = 4096
    /**
     * controlRecording raises any STOP timeout below this to 20 s; for example stopRecording(5000,
     * callback) actually waits 20000 ms before reporting a timeout. Other actions use the timeout
     * as given.
     */
    private const val MIN_STOP_RECORD_TIMEOUT_MILLIS = 20_000L

    private const val DEFAULT_WIFI_SOCKET_HOST = ""
    /**
     * Port used when neither the caller nor the last Wi-Fi open info supplies one in 1..65535;
     * parseOtaHotspotInfo also reports this port because the device reply carries none.
     */
    private const val DEFAULT_WIFI_SOCKET_PORT = 22000

    /**
     * Subdirectory created under the app's external music directory, or under filesDir when
     * external storage is unavailable, for BLE, Wi-Fi and streaming files.
     */
    private const val DOWNLOAD_OUTPUT_DIR = "recording_card_downloads"
    private const val DOWNLOAD_OUTPUT_BLE_PREFIX = ""
    /**
     * Wi-Fi downloads are saved as wifi_<millis>_<sanitized device name>.
     */
    private const val DOWNLOAD_OUTPUT_WIFI_PREFIX = "wifi"

    private const val DEFAULT_SHARE_TITLE = ""

    /**
     * Volatile so that callers on any thread see a re-initialised runtime. Timeout handlers
     * compare against it by identity to detect a stale runtime.
     * This is read without a lock in requireRuntime and the log checks, so writes must be visible
     * across threads.
     * Read without the lock by the public entry points, so writes must be visible to other threads
     * at once.
     * Volatile because isInitialized and requireRuntime read it without taking the lock that
     * initialize holds.
     * Written by release and read from any thread.
     */
    @Volatile
    private var runtime: SdkRuntime? = null

    /**
     * Success results are posted here, so they are delivered on the main thread. Failure helpers
     * call back on whatever thread they run on.
     * Bound to the main looper, so every callback posted here runs on the UI thread.
     * Request timeouts run on the main looper. Completing a request removes its timeoutRunnable
     * from this handler.
     * Timeout and settle runnables are posted on this handler, so removeCallbacks must go through
     * the same instance to cancel them.
     * All timeout and settle runnables run on the main looper.
     * Listener callbacks and timeouts are posted here, so they run on the main thread and not on
     * the thread that raised them.
     * Timeout and finish tasks are posted here, so they run on the main thread.
     * Timeouts are posted on the main looper, so timeout handling runs on the main thread.
     */
    @JvmField
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Serialises token fetch and refresh in ensureAccessToken so concurrent callers reuse one
     * session instead of each calling the server. It is a separate lock from the object monitor,
     * so the network calls made while holding it do not block the pending-request bookkeeping or
     * reply handlers.
     */
    private val authLock = Any()

    /**
     * Detaches the streaming capture under the monitor so only one caller tears it down, then
     * stops the writer and deletes the partial file; nothing is kept, unlike
     * finalizeStreamingCaptureOnStop. A null reason is logged as '-'.
     */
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

        // stopping is set first and an empty array is then queued; the writer skips empty chunks,
        // and with stopping set and the queue drained its loop ends, so the extra entry just wakes
        // a writer that is blocked in poll.
        pending.stopping = true
        pending.queue.clear()
        pending.queue.offer(ByteArray(0))
        // join waits at most 500 ms. If the writer is still busy, the stream is closed under it
        // and a write still in progress may fail, which its uncaught handler records in
        // writerError.
        pending.writerThread?.runCatching { join(500) }
        runCatching { pending.outputStream.close() }
        runCatching { pending.outputFile.delete() }
        if (runtime.config.enableLog) {
            Log.d(TAG, "streaming capture aborted: reason=${reason ?: "-"}")
        }
    }

    /**
     * Returns one of the inputs itself when the other is empty, so the result may be the caller's
     * array; the download parsers only slice it with copyOfRange and never write into it.
     * Otherwise a new array holds origin followed by extra, for example [1, 2] and [3] give [1, 2,
     * 3].
     */
    private fun appendBytes(origin: ByteArray, extra: ByteArray): ByteArray {
        if (origin.isEmpty()) return extra
        if (extra.isEmpty()) return origin
        val merged = ByteArray(origin.size + extra.size)
        System.arraycopy(origin, 0, merged, 0, origin.size)
        System.arraycopy(extra, 0, merged, origin.size, extra.size)
        return merged
    }

    /**
     * Short API name used in log text and ApiAuthenticationException messages; unknown paths come
     * back unchanged.
     */
    private fun authApiName(path: String): String {
        return when (path) {
            API_PATH_CHECK_DEV -> "checkDev"
            API_PATH_GET_ACCESS_TOKEN -> "getAccessToken"
            API_PATH_REFRESH_TOKEN -> "refreshToken"
            else -> path
        }
    }

    /**
     * Polls every 120 ms until the local IPv4 address starts with the hotspot prefix plus a dot,
     * so the socket connect goes out on the hotspot network. Example: host a.b.c.d gives prefix
     * a.b.c, and a local address a.b.c.x ends the wait. Only the first address
     * currentLocalIpv4Address finds is compared. A null or blank prefix returns at once; passing
     * the deadline throws IllegalStateException naming the last address seen, or '-' when there
     * was none.
     */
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

    /**
     * Returns as soon as latestWifiOpenInfo records a successful open. While a controlWifi(enable
     * = true) request is still pending it keeps polling every 120 ms; with no such request
     * pending, or once the deadline passes, it throws IllegalStateException. A connect therefore
     * needs either an earlier successful open (from a Wi-Fi INFO frame, a hotspot info reply or
     * the OTA connect) or an enable request still in flight.
     */
    @Throws(InterruptedException::class)
    private fun awaitWifiHotspotReady(
        runtime: SdkRuntime,
        deadlineMillis: Long
    ) {
        while (System.currentTimeMillis() < deadlineMillis) {
            var isWifiControlPending = false
            var hasWifiOpenSuccess = false
            // Both values are read together under the monitor so the pair reflects one moment;
            // they are updated by the reply handlers on other threads.
            synchronized(this) {
                isWifiControlPending = runtime.pendingWifiControl?.requestedEnable == true
                hasWifiOpenSuccess = runtime.latestWifiOpenInfo?.success == true
            }
            // Success is checked before the pending flag, so an open that already succeeded
            // returns even though its request has been completed and cleared.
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

    /**
     * Layout 04, name length, UTF-8 name. The length byte keeps only the low 8 bits, which is why
     * callers restrict names to 1..255 bytes. Example: 'a.wav' (5 bytes) gives 04 05 61 2E 77 61
     * 76.
     */
    private fun buildBleFileDownloadCommand(fileNameBytes: ByteArray): ByteArray {
        val packet = ByteArray(fileNameBytes.size + 2)
        packet[0] = WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte()
        packet[1] = fileNameBytes.size.toByte()
        System.arraycopy(fileNameBytes, 0, packet, 2, fileNameBytes.size)
        return packet
    }

    /**
     * With no output file the base message is returned, or an empty text for null. Otherwise the
     * absolute path is appended as '; localFile=...' and, when FileProvider can map the file, the
     * content URI as '; shareUri=...'. Used only for successful download results.
     */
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

    /**
     * Layout 04, start offset as four big-endian bytes, name length, name. Example: offset
     * 0x00010203 with a 5-byte name gives 04 00 01 02 03 05 followed by the name bytes. Offsets
     * above 32 bits lose their high bits.
     */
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

    /**
     * Each parameter becomes one form-data part opened by --boundary, with CRLF line ends, and the
     * body closes with --boundary--. Parts follow the map's iteration order, which signedParams
     * keeps as insertion order; the whole body is encoded as UTF-8.
     */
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

    /**
     * Wi-Fi downloads always request the file from offset 0, so the command is 04 00 00 00 00, the
     * name length and the name.
     */
    private fun buildWifiFileDownloadCommand(fileNameBytes: ByteArray): ByteArray {
        return buildFileDownloadCommand(fileNameBytes, 0L)
    }

    /**
     * Takes and clears the callback and bound network under the monitor, then unbinds the whole
     * process before unregistering the callback, so app traffic returns to the default network.
     * bindProcessToNetwork(null) removes any process binding, not only one made here. Unregister
     * errors, such as a callback already unregistered, are swallowed, and a second call finds no
     * callback and only unbinds.
     */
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

    /**
     * Pattern shared by the clearPending* helpers: under the monitor take the slot, empty it and
     * cancel its timeout so it cannot fire later; then, outside the lock, report error to the old
     * callback on the calling thread. A null error clears silently and an empty slot returns
     * without calling anything. Replacing calls, send failures, re-initialize and release all go
     * through these helpers.
     */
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

    /**
     * Besides the common clearing, closes the output stream and deletes any partial file before
     * onFailure receives a partial result with the bytes counted so far; the result carries no
     * file path because the deletion clears outputFile.
     */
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

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the single delete-recording-file slot.
     */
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

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the device version slot; verifyOtaUpgrade
     * also goes through this slot because it runs a device version query.
     */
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

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the disk usage slot.
     */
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

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the noise reduction slot, which a query
     * and a set share.
     */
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

    /**
     * INFO frames carry the hotspot SSID and password and leave a controlWifi request open; ACK
     * frames carry the device's 0 or 1 result and complete it.
     */
    enum class WifiControlFrameKind {
        INFO,
        ACK
    }

    /**
     * Latch adapter that lets a worker thread wait for controlWifi: whichever outcome arrives is
     * stored in its ref and the latch is counted down once.
     */
    private class CloseOtaHotspotWifiCallback(
        private val resultRef: Ref.ObjectRef<WifiControlResult>,
        private val errorRef: Ref.ObjectRef<Throwable>,
        private val latch: CountDownLatch
    ) : WifiControlCallback {
        override fun onSuccess(result: WifiControlResult) {
            resultRef.element = result
            latch.countDown()
        }

        override fun onFailure(error: Throwable) {
            errorRef.element = error
            latch.countDown()
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the OTA hotspot info request.
     */
    internal fun clearPendingOtaOpenWifi(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingOtaOpenWifi
            if (value != null) {
                runtime.pendingOtaOpenWifi = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the OTA start-upgrade request.
     */
    internal fun clearPendingOtaStartUpgrade(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingOtaStartUpgrade
            if (value != null) {
                runtime.pendingOtaStartUpgrade = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the record-control slot shared by start,
     * continue, pause, stop and new recording.
     */
    internal fun clearPendingRecordControl(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingRecordControl
            if (value != null) {
                runtime.pendingRecordControl = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the record state query.
     */
    internal fun clearPendingRecordStateQuery(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingRecordStateQuery
            if (value != null) {
                runtime.pendingRecordStateQuery = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Also cancels the settle task, so no delayed delivery of a half-collected list stays queued
     * on the main looper after the request is failed or replaced.
     */
    internal fun clearPendingRecordingFileListQuery(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingRecordingFileListQuery
            if (value != null) {
                runtime.pendingRecordingFileListQuery = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
                mainHandler.removeCallbacks(value.settleRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the recording gain slot that a query and
     * a set share.
     */
    internal fun clearPendingRecordingGain(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingRecordingGain
            if (value != null) {
                runtime.pendingRecordingGain = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the recording mode query.
     */
    internal fun clearPendingRecordingModeQuery(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingRecordingModeQuery
            if (value != null) {
                runtime.pendingRecordingModeQuery = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the recording mode switch.
     */
    internal fun clearPendingRecordingModeSwitch(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingRecordingModeSwitch
            if (value != null) {
                runtime.pendingRecordingModeSwitch = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the time sync request.
     */
    internal fun clearPendingSyncTime(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingSyncTime
            if (value != null) {
                runtime.pendingSyncTime = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the U-disk mode slot that a query and a
     * set share.
     */
    internal fun clearPendingUdiskMode(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingUdiskMode
            if (value != null) {
                runtime.pendingUdiskMode = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Same pattern as clearPendingBatteryLevelQuery, for the controlWifi slot; any INFO details
     * gathered for that request are dropped with it.
     */
    internal fun clearPendingWifiControl(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingWifiControl
            if (value != null) {
                runtime.pendingWifiControl = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    /**
     * Closes the stream and deletes the partial file before reporting, and the failure result
     * carries the error text as its message. closeHotspotSocketInternal calls this on every close,
     * so losing the socket always fails an active Wi-Fi download.
     */
    internal fun clearPendingWifiFileDownload(
        runtime: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = runtime.pendingWifiFileDownload
            if (value != null) {
                runtime.pendingWifiFileDownload = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        finishWifiDownloadOutput(pending, success = false)
        if (error != null) {
            pending.callback.onFailure(
                throwable = error,
                partialResult = pending.toResult(
                    appContext = runtime.appContext,
                    success = false,
                    endFrame = null,
                    message = error.message
                )
            )
        }
    }

    /**
     * Closes with listener notification, then posts onSuccess to the main thread; with a null
     * callback the posted task does nothing.
     */
    private fun closeHotspotSocketAndNotify(runtime: SdkRuntime, callback: WifiSocketCloseCallback?) {
        closeHotspotSocketInternal(runtime, notifyListeners = true, cause = null)
        mainHandler.post { callback?.onSuccess() }
    }

    /**
     * Reports a close failure directly on the thread that calls it.
     */
    private fun closeHotspotSocketFailed(callback: WifiSocketCloseCallback?, error: Throwable) {
        callback?.onFailure(error)
    }

    /**
     * Worker-thread body of closeOtaHotspotAndSocket. Tears down in order: HTTP server, network
     * binding, hotspot socket (which also fails any Wi-Fi download) and the stored upgrade URL.
     * Without runWifiCloseCheck it reports success with hotspotClosed false. Otherwise it sends
     * controlWifi(false) and blocks until that answers; an error, no answer or a refused ACK
     * throws, and runAsync turns the throw into onFailure on the main thread.
     */
    private fun closeOtaHotspotAndSocketBody(
        runtime: SdkRuntime,
        runWifiCloseCheck: Boolean,
        timeoutMillis: Long,
        callback: OtaCommunicationCloseCallback
    ) {
        val connectivityManager = runtime.appContext.getSystemService(ConnectivityManager::class.java)
        closeOtaHttpServer(runtime)
        if (connectivityManager != null) {
            cleanupOtaNetworkBinding(runtime, connectivityManager)
        }
        closeHotspotSocketInternal(runtime, notifyListeners = true, cause = null)
        synchronized(this) {
            runtime.otaUpgradeUrl = null
        }
        if (!runWifiCloseCheck) {
            mainHandler.post {
                callback.onSuccess(
                    OtaCommunicationCloseResult(
                        socketClosed = true,
                        hotspotClosed = false,
                        hotspotCloseRawPayload = null
                    )
                )
            }
            return
        }

        // The wait is one second longer than controlWifi's own timeout, and that timeout fails the
        // callback through clearPendingWifiControl, so the controlWifi timeout normally ends the
        // wait first.
        val latch = CountDownLatch(1)
        val resultRef = Ref.ObjectRef<WifiControlResult?>()
        val errorRef = Ref.ObjectRef<Throwable?>()
        controlWifi(
            enable = false,
            timeoutMillis = timeoutMillis,
            callback = CloseOtaHotspotCallback(
                closeResult = resultRef,
                closeError = errorRef,
                latch = latch
            )
        )
        latch.await(timeoutMillis + 1_000, TimeUnit.MILLISECONDS)
        // The error is checked before the result, so a recorded error wins even if a result was
        // also stored.
        errorRef.element?.let { throw it }
        val result = resultRef.element
            ?: throw IllegalStateException("close ota hotspot timeout after ${timeoutMillis}ms")
        // A refused ACK is reported with the raw payload in hex, as produced by toHexString.
        if (!result.success) {
            throw IllegalStateException("close ota hotspot rejected, payload=${toHexString(result.rawPayload)}")
        }
        mainHandler.post {
            callback.onSuccess(
                OtaCommunicationCloseResult(
                    socketClosed = true,
                    hotspotClosed = true,
                    hotspotCloseRawPayload = result.rawPayload
                )
            )
        }
    }

    private fun closeOtaHotspotFailed(callback: OtaCommunicationCloseCallback, error: Throwable) {
        callback.onFailure(error)
    }

    /**
     * Swaps the server out under the monitor so concurrent closers stop it at most once; stop
     * errors are ignored.
     */
    private fun closeOtaHttpServer(runtime: SdkRuntime) {
        val server = synchronized(this) {
            runtime.otaHttpServer.also { runtime.otaHttpServer = null }
        }
        runCatching { server?.stop() }
    }

    /**
     * Clears all socket fields under the monitor with hotspotSocketClosing set, so the read
     * thread's catch block can tell this close from a real failure; then closes the socket, which
     * unblocks that thread's pending read. A pending Wi-Fi download fails with cause, or with a
     * generic socket-closed error. Listeners hear onSocketDisconnected only if a socket or read
     * thread was recorded, so a second call, such as the one from the read thread's catch,
     * notifies nobody again.
     */
    private fun closeHotspotSocketInternal(runtime: SdkRuntime, notifyListeners: Boolean, cause: Throwable?) {
        val socket: Socket?
        val wasConnected: Boolean
        synchronized(this) {
            socket = runtime.hotspotSocket
            // A recorded read thread also counts as connected, so a socket dropped earlier but
            // with its thread still known still produces one disconnect notification.
            wasConnected = socket != null || runtime.hotspotSocketReadThread != null
            runtime.hotspotSocketClosing = true
            runtime.hotspotSocket = null
            runtime.hotspotSocketReadThread = null
            runtime.hotspotSocketHost = null
            runtime.hotspotSocketPort = null
        }
        runCatching { socket?.close() }
        clearPendingWifiFileDownload(
            runtime,
            cause ?: IllegalStateException("wifi socket closed")
        )
        if (notifyListeners && wasConnected) {
            notifyHotspotSocketDisconnected(runtime, cause)
        }
        // The closing flag is cleared after the download failure and notification, so a read
        // thread failing in between still sees a deliberate close.
        synchronized(this) {
            runtime.hotspotSocketClosing = false
        }
    }

    /**
     * Reports a background connect failure; runAsync calls it on the main thread.
     */
    private fun connectHotspotSocketFailed(callback: WifiSocketConnectCallback, error: Throwable) {
        callback.onFailure(error)
    }

    /**
     * Reports an OTA init failure; runAsync calls it on the main thread.
     */
    private fun connectHotspotFailed(callback: OtaCommunicationInitCallback, error: Throwable) {
        callback.onFailure(error)
    }

    private fun connectHotspotAndInitCommunicationBody(
        runtime: SdkRuntime,
        ssid: String,
        password: String,
        timeoutMillis: Long,
        connectSocket: Boolean,
        socketHost: String,
        socketPort: Int,
        httpPort: Int,
        callback: OtaCommunicationInitCallback
    ) {
        val firmwareFile = synchronized(this) { runtime.otaFirmwareFile }
            ?: throw IllegalStateException("firmware not prepared, call prepareOtaFirmware first")
        val connectivityManager = runtime.appContext.getSystemService(ConnectivityManager::class.java)
            ?: throw IllegalStateException("connectivity manager unavailable")
        // The API level is checked after the firmware and connectivity checks, so on older systems
        // a missing firmware file is the error reported first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException("connectHotspotAndInitCommunication requires Android 10+")
        }
        closeOtaHttpServer(runtime)
        // Any earlier binding is removed before requesting the new network, so a second init does
        // not leave two network requests registered.
        cleanupOtaNetworkBinding(runtime, connectivityManager)
        val network = requestHotspotNetwork(runtime, connectivityManager, ssid, password, timeoutMillis)
        connectivityManager.bindProcessToNetwork(network)
        synchronized(this) {
            runtime.otaBoundNetwork = network
            // Stored before the socket connect because connectHotspotSocket waits in
            // awaitWifiHotspotReady for a successful open info and reads host and port from it
            // when the caller passes none.
            runtime.latestWifiOpenInfo = WifiControlParseResult(
                WifiControlFrameKind.INFO,
                true,
                ByteArray(0),
                ssid = ssid,
                password = password,
                ip = socketHost,
                port = socketPort
            )
        }
        if (connectSocket) {
            // Blocks this worker until the socket connects or timeoutMillis + 1 s passes. A
            // failure throws, and the process binding and network request stay in place until
            // cleanupOtaSession, closeOtaHotspotAndSocket or another init removes them.
            connectHotspotSocketBlocking(socketHost, socketPort, timeoutMillis)
        }
        val server = OtaSingleFileHttpServer(httpPort, firmwareFile)
        // NanoHTTPD.start(timeout, false) starts the server with a non-daemon listener thread, so
        // it keeps running until stop is called.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        // Prefer the address on the hotspot network, fall back to any local IPv4 address
        val localIp = localIpv4ForNetwork(connectivityManager, network) ?: currentLocalIpv4Address()
        // The server is stored on the runtime only on this path; on the failure path below it is
        // stopped directly because no other code holds it.
        if (localIp != null && !localIp.isBlank()) {
            val upgradeUrl = "http://$localIp:$httpPort/${firmwareFile.name}"
            synchronized(this) {
                runtime.otaHttpServer = server
                runtime.otaUpgradeUrl = upgradeUrl
                runtime.otaHotspotSsid = ssid
            }
            mainHandler.post {
                callback.onSuccess(OtaCommunicationInitResult(ssid, socketHost, socketPort, localIp, upgradeUrl))
            }
            return
        }
        runCatching { server.stop() }
        throw IllegalStateException("cannot resolve local ip on hotspot network")
    }

    /**
     * Background body of [connectHotspotSocket]: waits for the hotspot network, then retries the
     * TCP connect until the deadline and reports success on the main thread.
     */
    private fun connectHotspotSocketAttempt(
        timeoutMillis: Long,
        runtime: SdkRuntime,
        host: String,
        port: Int,
        callback: WifiSocketConnectCallback,
    ) {
        val deadlineMillis = System.currentTimeMillis() + timeoutMillis
        // Both waits share the one deadline, so time spent waiting for the hotspot shortens the
        // window left for connect attempts.
        awaitWifiHotspotReady(runtime, deadlineMillis)
        awaitLocalNetworkOnHotspot(deadlineMillis, hotspotIpv4Prefix(host))

        // An already open socket is reported as success even if it is connected to a different
        // host or port than the ones requested.
        val existing = synchronized(this) { runtime.hotspotSocket }
        if (existing != null && existing.isConnected && !existing.isClosed) {
            mainHandler.post {
                callback.onSuccess(host, port)
            }
            return
        }

        var attempts = 0
        var lastError: Throwable? = null
        while (System.currentTimeMillis() < deadlineMillis) {
            attempts += 1
            val socket = Socket()
            try {
                // Each attempt gets at most 1.5 s, capped by the time that remains; for example 4
                // s left gives 1500 ms and 0.8 s left gives 800 ms, and the minimum of 1 ms keeps
                // the connect timeout from becoming 0, which would mean no limit.
                val remainingMs = (deadlineMillis - System.currentTimeMillis()).coerceAtLeast(1L)
                val attemptTimeoutMs = minOf(1500L, remainingMs).toInt()
                socket.connect(InetSocketAddress(host, port), attemptTimeoutMs)
                socket.keepAlive = true
                socket.tcpNoDelay = true
                // hotspotSocketClosing is reset so failures of the new read loop are not mistaken
                // for a deliberate close.
                synchronized(this) {
                    runtime.hotspotSocketClosing = false
                    runtime.hotspotSocket = socket
                    runtime.hotspotSocketHost = host
                    runtime.hotspotSocketPort = port
                }
                // The read loop starts before success is posted, so received data can reach
                // listeners before onSuccess runs.
                startHotspotSocketReadLoop(runtime, socket, host, port)
                mainHandler.post {
                    callback.onSuccess(host, port)
                }
                return
            } catch (error: Throwable) {
                lastError = error
                runCatching { socket.close() }
            }

            val now = System.currentTimeMillis()
            if (now >= deadlineMillis) {
                break
            }
            // Waits at most 250 ms between attempts, less when the deadline is nearer.
            val sleepMs = minOf(250L, deadlineMillis - now)
            Thread.sleep(sleepMs)
        }

        val cause = lastError?.message ?: "-"
        throw IllegalStateException(
            "failed to connect socket $host:$port within ${timeoutMillis}ms (attempts=$attempts, last=$cause)",
            lastError,
        )
    }

    /**
     * Wraps the asynchronous connectHotspotSocket for a worker thread: it blocks up to
     * timeoutMillis + 1 s, and not finishing in that time, a reported error or a missing result
     * each throw. Both outcomes of connectHotspotSocket are delivered on the main thread, so
     * calling this from the main thread would only end by timeout.
     */
    private fun connectHotspotSocketBlocking(
        host: String,
        port: Int,
        timeoutMillis: Long,
    ): Pair<String, Int> {
        val latch = CountDownLatch(1)
        val resultRef = Ref.ObjectRef<Pair<String, Int>?>()
        val errorRef = Ref.ObjectRef<Throwable?>()
        connectHotspotSocket(
            host,
            port,
            timeoutMillis,
            ConnectHotspotSocketCallback(resultRef, latch, errorRef),
        )
        val completed = latch.await(timeoutMillis + 1000L, TimeUnit.MILLISECONDS)
        if (!completed) {
            throw IllegalStateException("connect hotspot socket timeout after ${timeoutMillis}ms")
        }
        errorRef.element?.let { throw it }
        return resultRef.element ?: throw IllegalStateException("connect hotspot socket failed")
    }

    /**
     * Latch adapter for a socket connect: either outcome fills its ref and counts the latch down
     * once.
     */
    private class ConnectHotspotSocketBlockingCallback(
        private val resultRef: Ref.ObjectRef<Pair<String, Int>>,
        private val errorRef: Ref.ObjectRef<Throwable?>,
        private val latch: CountDownLatch,
    ) : WifiSocketConnectCallback {
        override fun onSuccess(host: String, port: Int) {
            resultRef.element = host to port
            latch.countDown()
        }

        override fun onFailure(error: Throwable) {
            errorRef.element = error
            latch.countDown()
        }
    }

    /** Error path of [connectSdk]: forwards the failure to the registered listener. */
    private fun onConnectSdkError(runtime: SdkRuntime, error: Throwable) {
        runtime.listener?.onError(error)
    }

    /** Verifies the device before opening the connection for [connectSdk]. */
    private fun connectSdkAndVerify(runtime: SdkRuntime, deviceBluetoothName: String, target: ConnectionTarget) {
        // Runs on the worker thread started by connectSdk. verifyDeviceBeforeConnect throws on any
        // failed check, so connect is reached only after a cache hit or a successful server check.
        verifyDeviceBeforeConnect(runtime, deviceBluetoothName)
        connect(target)
    }

    /**
     * Common path for start, continue, pause, stop and new recording. A new call fails any pending
     * control first, so at most one record-control request is tracked. The timeout checks both
     * runtime identity and callback, so a timeout left from an earlier runtime or call does
     * nothing, and on firing it reports the payloads seen while waiting. The reply is matched in
     * handleRecordControlResponse.
     */
    private fun controlRecording(
        action: RecordControlAction,
        timeoutMillis: Long,
        callback: RecordControlCallback,
        startPosition: Int? = null,
    ) {
        // The check runs before the STOP minimum is applied, so zero or negative timeouts are
        // rejected for every action.
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val effectiveTimeoutMillis = if (action == RecordControlAction.STOP) {
            timeoutMillis.coerceAtLeast(MIN_STOP_RECORD_TIMEOUT_MILLIS)
        } else {
            timeoutMillis
        }
        val currentRuntime = requireRuntime()
        clearPendingRecordControl(
            currentRuntime,
            IllegalStateException("A previous record control call was replaced by a new one."),
        )

        val timeout = Runnable {
            // No removeCallbacks is needed here because this runnable is the timeout that is
            // already running.
            val pending = synchronized(this) {
                if (runtime !== currentRuntime) {
                    return@Runnable
                }
                val pendingRecord = currentRuntime.pendingRecordControl
                if (pendingRecord == null || pendingRecord.callback !== callback) {
                    return@Runnable
                }
                currentRuntime.pendingRecordControl = null
                pendingRecord
            }
            val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
            callback.onFailure(
                RecordControlTimeoutException(
                    "record control timeout action=$action after ${effectiveTimeoutMillis}ms, observed=$observed",
                ),
            )
        }

        synchronized(this) {
            // The slot is filled before the timeout is posted and the command sent, so a reply
            // that arrives at once finds it.
            currentRuntime.pendingRecordControl = PendingRecordControl(action, callback, timeout)
        }

        mainHandler.postDelayed(timeout, effectiveTimeoutMillis)

        // START_NEW sends opcode 1 with a 16-bit start position; the other actions send opcode 2 and the action value.
        val payload = when (action) {
            // Example: startPosition 300 (0x012C) gives 01 01 2C; a null position sends 01 00 00.
            RecordControlAction.START_NEW -> byteArrayOf(
                START_RECORD_COMMAND_CODE.toByte(),
                (startPosition ?: 0).shr(8).and(0xFF).toByte(),
                (startPosition ?: 0).and(0xFF).toByte(),
            )

            RecordControlAction.STOP,
            RecordControlAction.CONTINUE,
            RecordControlAction.START,
            RecordControlAction.PAUSE,
                -> byteArrayOf(
                RECORD_CONTROL_COMMAND_CODE.toByte(),
                action.protocolValue.toByte(),
            )
        }

        // A send failure fails the request at once on the calling thread and removes its timeout.
        runCatching {
            currentRuntime.connector.sendCommand(
                RecordingCommand(
                    "control_record_${action.protocolName()}",
                    "control-record-${action.protocolName()}-${System.currentTimeMillis()}",
                    payload,
                ),
            )
        }.onFailure { error ->
            clearPendingRecordControl(currentRuntime, error)
        }
    }

    /**
     * Timeout body that checks the runtime and callback before clearing the controlWifi slot, then
     * reports the requested enable flag and the payloads seen.
     */
    private fun controlWifiTimeout(
        callback: WifiControlCallback,
        timeoutMillis: Long,
        currentRuntime: SdkRuntime,
    ) {
        val pending = synchronized(this) {
            if (runtime !== currentRuntime) {
                return
            }
            val pendingWifi = currentRuntime.pendingWifiControl
            if (pendingWifi == null || pendingWifi.callback !== callback) {
                return
            }
            currentRuntime.pendingWifiControl = null
            pendingWifi
        }
        callback.onFailure(
            WifiControlTimeoutException(
                "controlWifi timeout after ${timeoutMillis}ms, enable=${pending.requestedEnable}, observed=${pending.observedPayloads.joinToString(prefix = "[", postfix = "]")}",
            ),
        )
    }

    /**
     * Copies until read returns 0 or -1, overwriting the file, and returns the number of bytes
     * copied; use closes both streams even when a read or write throws.
     */
    private fun copyStreamToFile(input: InputStream, outputFile: File): Long {
        input.use { source ->
            FileOutputStream(outputFile, false).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var copied = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read <= 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                    copied += read.toLong()
                }
                output.flush()
                return copied
            }
        }
    }

    /**
     * Forwards errors to whatever listener is on the runtime when the error happens, so
     * updateListener takes effect without rebuilding this object.
     */
    private fun createInternalListener(runtime: SdkRuntime): RecordingCardListener {
        return object : RecordingCardListener {
            override fun onError(error: Throwable) {
                runtime.listener?.onError(error)
            }
        }
    }

    /**
     * Uses the '<package>.fileprovider' authority; returns null when the provider is missing or
     * the file lies outside its configured paths, in which case the success message omits
     * shareUri.
     */
    private fun createShareUriString(appContext: Context, file: File): String? {
        val authority = "${appContext.packageName}.fileprovider"
        return runCatching {
            FileProvider.getUriForFile(appContext, authority, file).toString()
        }.getOrNull()
    }

    /**
     * Returns the first non-loopback IPv4 address on any interface that is up and not loopback, in
     * the order the system lists them, or null when there is none or listing fails. With several
     * networks up, the address may belong to a network other than the hotspot.
     */
    private fun currentLocalIpv4Address(): String? {
        return runCatching {
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .filter { networkInterface ->
                    networkInterface.isUp && !networkInterface.isLoopback
                }
                .flatMap { networkInterface ->
                    networkInterface.inetAddresses?.toList().orEmpty()
                }
                .firstOrNull { address ->
                    address is Inet4Address && !address.isLoopbackAddress
                }
                ?.hostAddress
        }.getOrNull()
    }

    /** Decrypts an "iv:cipherText" Base64 pair with the AES-GCM device check key. */
    private fun decryptCachePayload(cipherText: String): String {
        val parts = cipherText.split(':')
        require(parts.size == 2) { "invalid cache cipher format" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val key = getOrCreateCheckDevKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches what the key store cipher uses when encrypting; a changed
        // or missing key, or altered text, makes doFinal throw, which loadCheckDevCache treats as
        // no cache.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    /**
     * Timeout body that checks the runtime and callback before clearing the delete slot, then
     * reports the file name and the payloads seen.
     */
    private fun deleteRecordingFileTimeout(
        callback: DeleteRecordingFileCallback,
        timeoutMillis: Long,
        currentRuntime: SdkRuntime,
    ) {
        val pending = synchronized(this) {
            if (runtime !== currentRuntime) {
                return
            }
            val pendingDelete = currentRuntime.pendingDeleteRecordingFile
            if (pendingDelete == null || pendingDelete.callback !== callback) {
                return
            }
            currentRuntime.pendingDeleteRecordingFile = null
            pendingDelete
        }
        callback.onFailure(
            DeleteRecordingFileTimeoutException(
                "deleteRecordingFile timeout after ${timeoutMillis}ms, fileName=${pending.fileName}, observed=${pending.observedPayloads.joinToString(prefix = "[", postfix = "]")}",
            ),
        )
    }

    internal fun dispatchConnectionState(runtime: SdkRuntime, state: ConnectionState) {
        if (runtime.connectionStateListeners.isEmpty()) {
            return
        }
        val receivers = synchronized(this) {
            runtime.connectionStateListeners.toList()
        }
        if (receivers.isEmpty()) {
            return
        }
        mainHandler.post {
            receivers.forEach { listener ->
                notifyConnectionStateListener(listener, state)
            }
        }
    }

    /**
     * Each listener receives its own copy of the payload, so one listener changing the array does
     * not affect the next one or the download parser.
     */
    private fun dispatchHotspotSocketData(runtime: SdkRuntime, payload: ByteArray) {
        val receivers = synchronized(this) {
            runtime.wifiSocketDataListeners.toList()
        }
        if (receivers.isEmpty()) {
            return
        }
        mainHandler.post {
            receivers.forEach { listener ->
                // A failing listener must not keep the others from receiving the data.
                runCatching {
                    listener.onSocketDataReceived(payload.copyOf())
                }
            }
        }
    }

    private const val CMD_DOWNLOAD_RECORDING_FILE_BLE = "download_recording_file_ble"

    /**
     * Timeout body for a BLE download: only when this runtime is still current it empties the slot
     * and reports a timeout failure with the partial result, using the bytes received so far.
     */
    private fun onBleDownloadTimeout(
        runtime: SdkRuntime,
        timeoutMillis: Long,
        callback: BleFileDownloadCallback
    ) {
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val currentPending = runtime.pendingBleFileDownload ?: return
            runtime.pendingBleFileDownload = null
            currentPending
        }
        val result = pending.toResult(
            appContext = runtime.appContext,
            success = false,
            endFrame = null,
            message = "ble file download timeout after ${timeoutMillis}ms"
        )
        callback.onFailure(IllegalStateException("ble file download timeout after ${timeoutMillis}ms"), result)
    }

    /**
     * Fails the pending BLE download with the send error.
     */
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
                name = CMD_DOWNLOAD_RECORDING_FILE_BLE,
                payload = bytes
            )
        )
    }

    /**
     * Timeout body for a Wi-Fi download: only when this runtime is still current it empties the
     * slot and reports a timeout failure with the partial result.
     */
    private fun onWifiDownloadTimeout(
        runtime: SdkRuntime,
        timeoutMillis: Long,
        callback: WifiFileDownloadCallback
    ) {
        val pending = synchronized(this) {
            if (this.runtime !== runtime) {
                return
            }
            val currentPending = runtime.pendingWifiFileDownload ?: return
            runtime.pendingWifiFileDownload = null
            currentPending
        }
        val result = pending.toResult(
            appContext = runtime.appContext,
            success = false,
            endFrame = null,
            message = "wifi file download timeout after ${timeoutMillis}ms"
        )
        callback.onFailure(IllegalStateException("wifi file download timeout after ${timeoutMillis}ms"), result)
    }

    /**
     * Fails the pending Wi-Fi download with the send error.
     */
    private fun onWifiDownloadTxFailed(
        fileName: String,
        runtime: SdkRuntime,
        e: Throwable
    ) {
        clearPendingWifiFileDownload(runtime, e)
    }

    /**
     * Writes raw bytes on the hotspot socket from the calling thread after checking that it is
     * connected, open and not shut down for output. Writes are not serialised here, so callers on
     * several threads must order them themselves.
     */
    private fun writeWifiDownloadBytes(
        fileName: String,
        bytes: ByteArray,
        runtime: SdkRuntime
    ) {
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

    /**
     * Plain HTTP GET that uses the same limit for connect and read timeouts, clamped to
     * Int.MAX_VALUE. The read timeout applies to each read, not to the whole download. A non-2xx
     * status or an empty body throws, and disconnect runs in every case.
     */
    private fun downloadToFile(
        url: String,
        outputFile: File,
        timeoutMillis: Long
    ): Long {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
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
            if (total <= 0L) {
                throw IllegalStateException("firmware download empty body")
            }
            return total
        } finally {
            connection.disconnect()
        }
    }

    /**
     * AES-GCM with the key store key; the cipher chooses a fresh IV, so the same text encrypts
     * differently each time. Output is 'Base64(iv):Base64(ciphertext with tag)'; Base64 never
     * contains ':', so decryptCachePayload's split finds exactly two parts.
     */
    private fun encryptCachePayload(plainText: String): String {
        val key = getOrCreateCheckDevKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        val iv = cipher.iv
        val ivText = Base64.encodeToString(iv, Base64.NO_WRAP)
        val payloadText = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return "$ivText:$payloadText"
    }

    /**
     * Under authLock, a cached token that is not near expiry is returned unless forceRefresh is
     * set. Otherwise a refresh is tried when a refresh token exists and has not expired, falling
     * back to a new access token if the refresh throws; without a usable refresh token a new
     * access token is fetched. Each result replaces runtime.authSession, and a failure of the
     * final fetch propagates and leaves the old session in place.
     */
    private fun ensureAccessToken(runtime: SdkRuntime, forceRefresh: Boolean): CloudAuthSession {
        ensureApiConfigured(runtime.config)
        return synchronized(authLock) {
            val nowSeconds = System.currentTimeMillis() / 1000L
            val cached = runtime.authSession
            if (!forceRefresh && cached != null && !isTokenExpired(runtime, cached, nowSeconds)) {
                return@synchronized cached
            }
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

    /**
     * Fails with IllegalArgumentException before any network use when appKey, signKey or
     * apiBaseUrl is blank.
     */
    private fun ensureApiConfigured(config: RecordingCardConfig) {
        require(config.appKey.isNotBlank()) { "appKey is required for cloud API calls." }
        require(config.signKey.isNotBlank()) { "signKey is required for cloud API calls." }
        require(config.apiBaseUrl.isNotBlank()) { "apiBaseUrl is required for cloud API calls." }
    }

    /**
     * Starts a capture only when the last known recording mode is STREAMING and none is running.
     * lastRecordingMode is set only by successful mode query or mode switch replies, so without
     * one of those no capture starts. The file and stream are created outside the lock and the
     * slot is checked again under it, so two racing calls install only one capture and the loser
     * closes its stream.
     */
    private fun ensureStreamingCapture(runtime: SdkRuntime) {
        val shouldStart = synchronized(this) {
            runtime.lastRecordingMode == RecordingMode.STREAMING && runtime.pendingStreamingCapture == null
        }
        if (!shouldStart) {
            return
        }
        // Errors while creating the file are swallowed, so recording continues without a capture.
        runCatching {
            val outputFile = prepareDownloadOutputFile(
                appContext = runtime.appContext,
                fileName = "streaming_${System.currentTimeMillis()}.aac",
                transportPrefix = STREAMING_CAPTURE_PREFIX
            )
            val outputStream = FileOutputStream(outputFile, false)
            synchronized(this) {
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

    /**
     * Looks for an underscore followed by 14 digits in the name without its last extension and
     * formats them as 'YYYY-MM-DD hh:mm:ss', without checking ranges. Example:
     * 'rec_12345678901234.wav' gives '1234-56-78 90:12:34'; a name without such a run gives null.
     */
    private fun extractCreatedAt(fileName: String): String? {
        val baseName = fileName.substringBeforeLast(".")
        val matched = Regex("_(\\d{14})").find(baseName) ?: return null
        val raw = matched.groupValues.getOrNull(1) ?: return null
        if (raw.length != 14) {
            return null
        }
        return "${raw.substring(0, 4)}-${raw.substring(4, 6)}-${raw.substring(6, 8)} " +
            "${raw.substring(8, 10)}:${raw.substring(10, 12)}:${raw.substring(12, 14)}"
    }

    /**
     * Detaches the capture under the monitor, then on a worker thread stops the writer (waiting up
     * to 2 s) and keeps the file only if the stop reply succeeded, bytes were written and the
     * writer had no error. A kept file is renamed to the device's file name when one was parsed
     * and offered to the system share sheet; otherwise it is deleted. Errors are dropped by the
     * empty onFailure.
     */
    private fun finalizeStreamingCaptureOnStop(
        runtime: SdkRuntime,
        controlResult: RecordControlParseResult
    ) {
        val capture = synchronized(this) {
            runtime.pendingStreamingCapture?.also {
                runtime.pendingStreamingCapture = null
            }
        } ?: return
        runAsync(
            onFailure = { }
        ) {
            stopStreamingCaptureWriter(capture)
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

    /**
     * Flushes only on success and always closes; on failure the file is deleted and outputFile
     * cleared, so the failure result carries no path. A null stream is skipped, so calling it
     * twice does no harm.
     */
    private fun finishBleDownloadOutput(
        pending: PendingBleFileDownload,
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
            pending.outputFile = null
        }
    }

    /**
     * Same as finishBleDownloadOutput except that outputFile keeps its value after a failed
     * transfer deletes the file.
     */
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
        // Keys are sorted in natural string order and both keys and values are form-URL-encoded
        // before joining with '&'. Example: {platform=android, auth_code=k, timestamp=1} signs
        // 'auth_code=k&platform=android&timestamp=1'. URLEncoder turns spaces into '+', so the
        // server must build the same string to match.
        val sorted = filtered.toSortedMap()
        val signStr = sorted.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }

        // The HMAC key is the UTF-8 bytes of signKey; the 32-byte MAC becomes 64 lowercase hex
        // characters.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signKey.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
        val encrypted = mac.doFinal(signStr.toByteArray(StandardCharsets.UTF_8))
        return buildString(encrypted.size * 2) {
            encrypted.forEach { byte ->
                append(String.format("%02x", byte.toInt() and 0xFF))
            }
        }
    }

    /**
     * Upper bound on queued streaming frames; beyond it frames are counted as dropped instead of
     * queued.
     */
    private const val STREAMING_QUEUE_CAPACITY = 4096
    /**
     * Drop logging is meant for the 1st, 51st, 101st and so on dropped frame, since the check is
     * droppedFrames % 50 == 1.
     */
    private const val STREAMING_LOG_SAMPLE_INTERVAL = 50
    /**
     * Each pending request keeps at most this many unparsed payloads in hex for its timeout
     * message, dropping the oldest first; the file-list query keeps 12 instead.
     */
    private const val PENDING_PAYLOAD_DUMP_LIMIT = 8

    /**
     * Loads or creates a 256-bit AES key in AndroidKeyStore for GCM without padding. The key
     * material stays in the key store, so if the key is removed the stored cache can no longer be
     * decrypted and is treated as absent. The key store chooses the IV for each encryption, which
     * is why encryptCachePayload reads it back from the cipher.
     */
    private fun getOrCreateCheckDevKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey("recording_card_check_dev_key", null)
        if (existing is SecretKey) return existing

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            "recording_card_check_dev_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    /**
     * Reply handler pattern shared by the handle*Response methods: read the slot, skip connector
     * housekeeping, then parse without holding the lock. A payload that does not parse is kept in
     * hex for the timeout message, but only while the same request is still pending. A parsed
     * reply completes the request only if the slot still holds the same object, so a reply racing
     * a timeout or a replacing call is delivered at most once, on the thread that called the
     * handler.
     */
    internal fun handleBatteryLevelResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingBatteryLevelQuery } ?: return
        // The slot is read before the housekeeping check, so with no pending query every response
        // returns at once.
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseBatteryLevelResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingBatteryLevelQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingBatteryLevelQuery !== pending) {
                null
            } else {
                runtime.pendingBatteryLevelQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        target.callback.onSuccess(
            BatteryLevelQueryResult(
                batteryLevel = parsed.batteryLevel,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
            ),
        )
    }

    /**
     * Accepts only non-empty payloads whose message is blank or starts with 'BLE_NOTIFY:', so
     * housekeeping and other messages never reach the download parser. There is no slot check
     * here; processBleFileDownloadPayload returns at once when no BLE download is pending.
     */
    internal fun handleBleFileDownloadResponse(runtime: SdkRuntime, response: RecordingResponse) {
        if (isInfrastructureResponse(response.message)) return
        val payload = response.payload
        if (payload.isEmpty()) return
        val message = response.message.orEmpty()
        val bleFrame = message.isBlank() || message.startsWith("BLE_NOTIFY:")
        if (!bleFrame) return
        processBleFileDownloadPayload(runtime, payload)
    }

    /**
     * A status 0x00 reply becomes DeleteRecordingFileFailedException naming the requested file;
     * the reply itself carries no name, so any delete reply completes whichever delete is pending.
     */
    internal fun handleDeleteRecordingFileResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) {
            runtime.pendingDeleteRecordingFile
        } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseDeleteRecordingFileResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingDeleteRecordingFile === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingDeleteRecordingFile !== pending) {
                null
            } else {
                runtime.pendingDeleteRecordingFile = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            target.callback.onFailure(
                DeleteRecordingFileFailedException(
                    "delete recording file failed fileName=${target.fileName}, raw=${parsed.rawPayload.toHexString()}",
                    target.fileName,
                    parsed.rawPayload,
                ),
            )
            return
        }

        target.callback.onSuccess(
            DeleteRecordingFileResult(
                fileName = target.fileName,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
            ),
        )
    }

    /**
     * Completes a device version query; verifyOtaUpgrade also receives its version through this
     * handler.
     */
    internal fun handleDeviceVersionResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingDeviceVersionQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseDeviceVersionResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingDeviceVersionQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingDeviceVersionQuery !== pending) {
                null
            } else {
                runtime.pendingDeviceVersionQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        target.callback.onSuccess(
            DeviceVersionQueryResult(
                version = parsed.version,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
            ),
        )
    }

    /**
     * Completes a disk usage query with the sizes derived in parseDiskUsageResponse.
     */
    internal fun handleDiskUsageResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingDiskUsageQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseDiskUsageResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingDiskUsageQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingDiskUsageQuery !== pending) {
                null
            } else {
                runtime.pendingDiskUsageQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        target.callback.onSuccess(
            DiskUsageQueryResult(
                usedMegabytes = parsed.usedMegabytes,
                totalKilobytes = parsed.totalKilobytes,
                usedBytes = parsed.usedBytes,
                totalBytes = parsed.totalBytes,
                sourceMessage = parsed.sourceMessage,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    /**
     * Replies are also matched on opcode: a query expects 7 and a set expects 12, so a reply of
     * the other kind is only recorded and the request stays pending.
     */
    internal fun handleNoiseReductionModeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) {
            runtime.pendingNoiseReductionMode
        } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseNoiseReductionModeResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingNoiseReductionMode === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        // requestedMode is null only for a query, so it decides which opcode the reply must carry.
        val expectedCode = if (pending.requestedMode == null) {
            NOISE_REDUCTION_QUERY_COMMAND_CODE
        } else {
            NOISE_REDUCTION_SET_COMMAND_CODE
        }
        if (parsed.commandCode != expectedCode) {
            synchronized(this) {
                if (runtime.pendingNoiseReductionMode === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingNoiseReductionMode !== pending) {
                null
            } else {
                runtime.pendingNoiseReductionMode = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            target.callback.onFailure(
                NoiseReductionModeFailedException(
                    "noise reduction call failed request=${target.requestedMode}, raw=${parsed.rawPayload.toHexString()}",
                    target.requestedMode,
                    parsed.rawPayload,
                ),
            )
            return
        }

        target.callback.onSuccess(
            NoiseReductionModeResult(
                enabled = parsed.enabled,
                success = true,
                rawStatus = parsed.statusCode,
                requestedMode = target.requestedMode,
                sourceMessage = parsed.sourceMessage,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    /**
     * Besides completing the request, stores the hotspot details as a successful Wi-Fi open info,
     * which lets awaitWifiHotspotReady pass and gives connectHotspotSocket its default host and
     * port; the SSID also goes into otaSessionState.
     */
    internal fun handleOtaOpenWifiResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingOtaOpenWifi } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseOtaHotspotInfo(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingOtaOpenWifi === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingOtaOpenWifi !== pending) {
                null
            } else {
                runtime.pendingOtaOpenWifi = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        synchronized(this) {
            runtime.latestWifiOpenInfo = WifiControlParseResult(
                kind = WifiControlFrameKind.INFO,
                success = true,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
                ssid = parsed.ssid,
                password = parsed.password,
                ip = parsed.ip,
                port = parsed.port,
            )
            runtime.otaHotspotSsid = parsed.ssid
        }

        target.callback.onSuccess(
            OtaHotspotInfoResult(
                ssid = parsed.ssid,
                password = parsed.password,
                ip = parsed.ip,
                port = parsed.port,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    /**
     * The URL in the result is the one that was sent, kept on the pending record, and the status
     * is reported as parsed whatever its value.
     */
    internal fun handleOtaStartUpgradeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingOtaStartUpgrade } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseOtaStartUpgradeAck(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingOtaStartUpgrade === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingOtaStartUpgrade !== pending) {
                null
            } else {
                runtime.pendingOtaStartUpgrade = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        target.callback.onSuccess(
            OtaUpgradeStartResult(
                url = target.requestedUrl,
                success = parsed.success,
                statusCode = parsed.statusCode,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    /**
     * 从原始 BLE Notify payload 中提取实时录音音频帧。
     *
     * 仅处理带 `BLE_NOTIFY:` 前缀、走 FFE4 通道、并通过 [isLikelyStreamingControlFrame]
     * 排除控制帧后的纯音频数据。空闲期（无 pendingStreamingCapture）直接丢弃；
     * 队列满或写入失败时累计丢包统计。
     */
    internal fun handleRealtimeStreamingAudioPayload(
        runtime: SdkRuntime,
        response: RecordingResponse,
    ) {
        val message = response.message ?: return
        if (!message.startsWith("BLE_NOTIFY:", ignoreCase = true)) return
        val lowerMessage = message.lowercase(Locale.US)
        // The match on '0000ffe4' is case-insensitive because the message is lowercased first;
        // other notify channels are ignored.
        if (!lowerMessage.contains("0000ffe4")) return

        val payload = response.payload
        // Short frames that start with a command opcode are treated as device replies and never
        // written to the capture.
        if (payload.isEmpty() || isLikelyStreamingControlFrame(payload)) return

        // Frames arriving while no capture runs are dropped without counting.
        val pending = synchronized(this) { runtime.pendingStreamingCapture } ?: return
        // The size check is what bounds the queue at STREAMING_QUEUE_CAPACITY, since offer on this
        // unbounded queue otherwise succeeds. Each accepted frame is a copy because the writer
        // thread reads it later.
        if (pending.queue.size >= STREAMING_QUEUE_CAPACITY || !pending.queue.offer(payload.copyOf())) {
            pending.droppedFrames += 1
            pending.droppedBytes += payload.size
            if (runtime.config.enableLog &&
                pending.droppedFrames % STREAMING_LOG_SAMPLE_INTERVAL == 1
            ) {
                // 丢包统计只在此处拼装，不对外输出
                "streaming capture queue full: droppedFrames=${pending.droppedFrames}, " +
                    "droppedBytes=${pending.droppedBytes}"
            }
        }
    }

    /**
     * Completes a record-control request. After onSuccess returns, START_NEW, CONTINUE and START
     * may start a streaming capture and STOP finalizes one; PAUSE leaves any capture running. A
     * reply with flag 0 becomes RecordControlFailedException and touches no capture.
     */
    internal fun handleRecordControlResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordControl } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordControlResponse(response, pending.action)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordControl === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordControl !== pending) {
                null
            } else {
                runtime.pendingRecordControl = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordControlFailedException(
                    "record control failed action=${callbackTarget.action}, state=${parsed.state}, " +
                            "raw=${parsed.rawPayload.toHexString()}",
                    callbackTarget.action,
                    parsed.state,
                    parsed.rawPayload
                )
            )
            return
        }
        callbackTarget.callback.onSuccess(
            RecordControlResult(
                action = callbackTarget.action,
                state = parsed.state,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
                stopSuccess = parsed.stopSuccess,
                stopDurationSeconds = parsed.stopDurationSeconds,
                stopFileName = parsed.stopFileName,
                stopFileCreatedAt = parsed.stopFileCreatedAt
            )
        )
        when (callbackTarget.action) {
            RecordControlAction.START_NEW,
            RecordControlAction.CONTINUE,
            RecordControlAction.START -> {
                ensureStreamingCapture(runtime)
            }
            RecordControlAction.STOP -> {
                finalizeStreamingCaptureOnStop(runtime, parsed)
            }
            RecordControlAction.PAUSE -> Unit
        }
    }

    /**
     * Completes a record state query; the parsed result is handed to the callback as is.
     */
    internal fun handleRecordStateResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordStateQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordStateResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordStateQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordStateQuery !== pending) {
                null
            } else {
                runtime.pendingRecordStateQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        callbackTarget.callback.onSuccess(parsed)
    }

    /**
     * File-list replies are gathered instead of completing the request: each parsed frame adds its
     * entries and pushes the settle task back, and the list is delivered only when frames stop.
     * Raw frames are capped at 32, oldest dropped, while the file list itself grows without a cap.
     */
    internal fun handleRecordingFileListResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingFileListQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingFileListFrame(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingFileListQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 12) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            if (runtime.config.enableLog) {
                "file-list frame ignored. message=${response.message}, " +
                        "payload=${response.payload.toHexString()}"
            }
            return
        }

        synchronized(this) {
            // A frame that arrives after the request was completed or replaced is dropped here.
            if (runtime.pendingRecordingFileListQuery !== pending) {
                return@synchronized
            }
            pending.files.addAll(parsed.files)
            pending.rawPayloads += parsed.rawPayload.copyOf()
            if (pending.rawPayloads.size > 32) {
                pending.rawPayloads.removeAt(0)
            }
            pending.latestSourceMessage = response.message
            // Restart the settle timer so the list completes only after frames stop arriving
            mainHandler.removeCallbacks(pending.settleRunnable)
            mainHandler.postDelayed(pending.settleRunnable, FILE_LIST_SETTLE_WINDOW_MILLIS)
        }
        if (runtime.config.enableLog) {
            val sample = parsed.files.firstOrNull()?.fileName ?: "-"
            "file-list frame parsed files=${parsed.files.size}, first=$sample, " +
                    "payload=${parsed.rawPayload.toHexString()}"
        }
    }

    /**
     * Gain replies complete the request only when the opcode matches the request kind. A failure
     * status becomes RecordingGainFailedException carrying the requested gain; on success the
     * second result field is fixed to true.
     */
    internal fun handleRecordingGainResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingGain } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingGainResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingGain === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }
        // A query and a set are answered with different command codes
        val expectedCommand = if (pending.requestedGain == null) GAIN_QUERY_COMMAND_CODE else GAIN_SET_COMMAND_CODE
        if (parsed.commandCode != expectedCommand) {
            synchronized(this) {
                if (runtime.pendingRecordingGain === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordingGain !== pending) {
                null
            } else {
                runtime.pendingRecordingGain = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordingGainFailedException(
                    "recording gain call failed request=${callbackTarget.requestedGain}, raw=${parsed.rawPayload.toHexString()}",
                    callbackTarget.requestedGain,
                    parsed.rawPayload
                )
            )
            return
        }

        callbackTarget.callback.onSuccess(
            RecordingGainResult(
                parsed.gain,
                true,
                parsed.statusCode,
                callbackTarget.requestedGain,
                parsed.sourceMessage,
                parsed.rawPayload
            )
        )
    }

    /**
     * A failure status, or a success that carries no mode, both end in
     * RecordingModeQueryFailedException. lastRecordingMode is updated only after onSuccess
     * returns.
     */
    internal fun handleRecordingModeQueryResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingModeQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingModeQueryResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingModeQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordingModeQuery !== pending) {
                null
            } else {
                runtime.pendingRecordingModeQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordingModeQueryFailedException(
                    "query recording mode failed raw=${parsed.rawPayload.toHexString()}",
                    parsed.rawPayload
                )
            )
            return
        }
        val queriedMode = parsed.mode
        if (queriedMode == null) {
            callbackTarget.callback.onFailure(
                RecordingModeQueryFailedException(
                    "query recording mode failed due to empty mode raw=${parsed.rawPayload.toHexString()}",
                    parsed.rawPayload
                )
            )
            return
        }

        callbackTarget.callback.onSuccess(
            RecordingModeQueryResult(
                mode = queriedMode,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage
            )
        )
        synchronized(this) {
            runtime.lastRecordingMode = queriedMode
        }
    }

    /**
     * On success lastRecordingMode takes the mode echoed by the device, not the mode requested.
     */
    internal fun handleRecordingModeSwitchResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingModeSwitch } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingModeSwitchResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingModeSwitch === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordingModeSwitch !== pending) {
                null
            } else {
                runtime.pendingRecordingModeSwitch = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordingModeSwitchFailedException(
                    "recording mode switch failed mode=${callbackTarget.mode}, raw=${parsed.rawPayload.toHexString()}",
                    callbackTarget.mode,
                    parsed.rawPayload
                )
            )
            return
        }

        callbackTarget.callback.onSuccess(
            RecordingModeSwitchResult(
                mode = parsed.mode,
                success = true,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage
            )
        )
        synchronized(this) {
            runtime.lastRecordingMode = parsed.mode
        }
    }

    /**
     * Any status is delivered through onSuccess; success means status 1.
     */
    internal fun handleSyncTimeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingSyncTime } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseSyncTimeResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingSyncTime === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingSyncTime !== pending) {
                null
            } else {
                runtime.pendingSyncTime = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        callbackTarget.callback.onSuccess(
            SyncTimeResult(
                success = parsed.success,
                statusCode = parsed.statusCode,
                sourceMessage = parsed.sourceMessage,
                rawPayload = parsed.rawPayload
            )
        )
    }

    /**
     * Any status is delivered through onSuccess; enabled means status 1, and the requested mode is
     * echoed back.
     */
    internal fun handleUdiskModeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingUdiskMode } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseUdiskModeResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingUdiskMode === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingUdiskMode !== pending) {
                null
            } else {
                runtime.pendingUdiskMode = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        callbackTarget.callback.onSuccess(
            UdiskModeResult(
                parsed.enabled,
                parsed.statusCode,
                callbackTarget.requestedMode,
                parsed.sourceMessage,
                parsed.rawPayload
            )
        )
    }

    // Private parsers that turn raw device response frames into typed results, plus small byte-decoding helpers.
    private fun parseTokenEnvelope(
        envelope: ApiEnvelope,
        apiName: String,
    ): CloudAuthSession {
        // Requires data and a non-blank access_token. A missing expire_time defaults to 0, which
        // isTokenExpired treats as already expired for any non-negative skew, so such a token is
        // replaced on the next call.
        val data = envelope.data ?: throw ApiAuthenticationException(
            "$apiName missing data",
            envelope.code,
        )
        val accessToken = data.optString("access_token", "")
            .trim()
            .takeIf { it.isNotEmpty() }
            ?: throw ApiAuthenticationException("$apiName missing access_token", envelope.code)
        val accessTokenExpireTime = data.optLong("expire_time", 0L)
        val refreshToken = data.optString("refresh_token", "")
            .trim()
            .takeIf { it.isNotEmpty() }
        // A refresh_expire_time that is missing or not positive becomes null, which
        // isRefreshTokenExpired reads as never expiring.
        val refreshTokenExpireTime = if (data.has("refresh_expire_time")) {
            data.optLong("refresh_expire_time", 0L).takeIf { it > 0L }
        } else {
            null
        }
        return CloudAuthSession(
            accessToken = accessToken,
            expireTimeSeconds = accessTokenExpireTime,
            refreshToken = refreshToken,
            refreshExpireTimeSeconds = refreshTokenExpireTime,
        )
    }

    /**
     * Reply layout 00, state; an unknown state value returns null, so such a reply is only
     * recorded for the timeout message.
     */
    private fun parseRecordStateResponse(response: RecordingResponse): RecordStateQueryResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0x00) {
            return null
        }
        val recordStateValue = payload[1].toInt() and 0xFF
        val recordState = RecordState.fromProtocolValue(recordStateValue) ?: return null
        return RecordStateQueryResult(
            state = recordState,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,

        )
    }

    /**
     * Needs at least three bytes and the opcode expected for the action. Both the state byte and
     * the flag (0 or 1) must be valid, else null. Example: a PAUSE reply 02 03 01 gives state
     * value 3 and flag 1, so success is true if RecordState knows value 3.
     */
    private fun parseRecordControlResponse(
        response: RecordingResponse,
        action: RecordControlAction,
    ): RecordControlParseResult? {
        val payload = response.payload
        if (payload.size < 3) {
            return null
        }

        val responseAction = payload[0].toInt() and 0xFF
        // Every non-START_NEW action expects the same 0x02 acknowledgement byte.
        val expectedAction = when (action) {
            RecordControlAction.START_NEW -> START_RECORD_COMMAND_CODE
            RecordControlAction.STOP,
            RecordControlAction.PAUSE,
            RecordControlAction.CONTINUE,
            RecordControlAction.START,
            -> RECORD_CONTROL_COMMAND_CODE
        }
        if (responseAction != expectedAction) {
            return null
        }

        // Byte order differs by action. START_NEW carries the client-agree flag at byte 1 and the
        // state at byte 2, while the other actions carry the state at byte 1 and the flag at byte
        // 2.
        val (recordStateValue, validFlag) = when (action) {
            RecordControlAction.START_NEW -> {
                val clientAgree = payload[1].toInt() and 0xFF
                val recordState = payload[2].toInt() and 0xFF
                recordState to clientAgree
            }

            RecordControlAction.STOP,
            RecordControlAction.PAUSE,
            RecordControlAction.CONTINUE,
            RecordControlAction.START,
            -> {

                val recordState = payload[1].toInt() and 0xFF
                val actionValue = payload[2].toInt() and 0xFF
                recordState to actionValue
            }
        }

        // An unknown state value rejects the reply even when the flag is valid.
        val recordState = RecordState.fromProtocolValue(recordStateValue) ?: return null
        if (validFlag != 0x00 && validFlag != 0x01) {
            return null
        }

        // The recording duration in seconds is read from bytes 3..6 only for STOP, and only when all
        // four bytes are present.
        val stopDurationSeconds = if (action == RecordControlAction.STOP && payload.size >= 7) {
            // Example: bytes 3..6 equal to 00 00 01 2C give 300 seconds.
            parseUInt32BigEndian(payload, 3).takeIf { it >= 0L }
        } else {
            null
        }
        // The file name is searched only in STOP replies; see parseStopRecordFileName for the
        // layouts tried.
        val recordFileName = if (action == RecordControlAction.STOP) {
            parseStopRecordFileName(payload)
        } else {
            null
        }

        return RecordControlParseResult(
            state = recordState,
            success = validFlag == 0x01,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
            stopSuccess = when (action) {
                RecordControlAction.STOP -> validFlag == 0x01
                else -> null
            },
            stopDurationSeconds = stopDurationSeconds,
            stopFileName = recordFileName,
            stopFileCreatedAt = recordFileName?.let(::extractCreatedAt),
        )
    }

    /**
     * Accepts three shapes after opcode 14: 00 is a failure without mode; 01 followed by a known
     * mode value reads the nested mode; otherwise byte 1 itself is the mode. Example: 0E 01 02
     * gives mode value 2 if known, else falls back to mode value 1.
     */
    private fun parseRecordingModeQueryResponse(response: RecordingResponse): RecordingModeQueryParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != RECORDING_MODE_QUERY_COMMAND_CODE) {
            return null
        }

        val firstValue = payload[1].toInt() and 0xFF
        if (firstValue == 0x00) {
            return RecordingModeQueryParseResult(
                success = false,
                mode = null,
                rawPayload = payload.copyOf(),
                sourceMessage = response.message,
            )
        }

        if (payload.size >= 3 && firstValue == 0x01) {
            val nestedMode = payload[2].toInt() and 0xFF
            val parsedNestedMode = RecordingMode.fromProtocolValue(nestedMode)
            if (parsedNestedMode != null) {
                return RecordingModeQueryParseResult(
                    success = true,
                    mode = parsedNestedMode,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }
        }

        val recordingMode = RecordingMode.fromProtocolValue(firstValue) ?: return null
        return RecordingModeQueryParseResult(
            success = true,
            mode = recordingMode,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Layout 0D, mode, flag; an unknown mode or a flag other than 0 or 1 returns null.
     */
    private fun parseRecordingModeSwitchResponse(response: RecordingResponse): RecordingModeSwitchParseResult? {
        val payload = response.payload
        if (payload.size < 3) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != RECORDING_MODE_SWITCH_COMMAND_CODE) {
            return null
        }

        val recordingMode = RecordingMode.fromProtocolValue(payload[1].toInt() and 0xFF) ?: return null
        val validFlag = payload[2].toInt() and 0xFF
        if (validFlag != 0x00 && validFlag != 0x01) {
            return null
        }

        return RecordingModeSwitchParseResult(
            mode = recordingMode,
            success = validFlag == 0x01,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Query replies (opcode 6) of exactly two bytes read byte 1 as the gain itself, with 0 meaning
     * failure; longer ones read 06, on flag, gain. Set replies (opcode 11) carry only a 0 or 1
     * status. Example: 06 20 gives gain 32, 06 01 20 also gives 32 and 06 00 is a failure.
     */
    private fun parseRecordingGainResponse(response: RecordingResponse): RecordingGainParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }

        val responseType = payload[0].toInt() and 0xFF
        if (
            responseType != GAIN_QUERY_COMMAND_CODE &&
            responseType != GAIN_SET_COMMAND_CODE
        ) {
            return null
        }

        if (responseType == GAIN_QUERY_COMMAND_CODE) {
            if (payload.size == 2) {
                val enabled = (payload[1].toInt() and 0xFF) != 0x00
                return RecordingGainParseResult(
                    commandCode = responseType,
                    success = enabled,
                    statusCode = if (enabled) 0x01 else 0x00,
                    gain = if (enabled) payload[1].toInt() and 0xFF else null,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }

            val isOnValue = payload[1].toInt() and 0xFF
            if (isOnValue == 0x00) {
                return RecordingGainParseResult(
                    commandCode = responseType,
                    success = false,
                    statusCode = isOnValue,
                    gain = null,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }

            if (isOnValue == 0x01 && payload.size >= 3) {
                return RecordingGainParseResult(
                    commandCode = responseType,
                    success = true,
                    statusCode = isOnValue,
                    gain = payload[2].toInt() and 0xFF,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }

            return null
        }

        val isOnValue = payload[1].toInt() and 0xFF
        if (isOnValue != 0x00 && isOnValue != 0x01) {
            return null
        }

        return RecordingGainParseResult(
            commandCode = responseType,
            success = isOnValue == 0x01,
            statusCode = isOnValue,
            gain = null,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Query replies (opcode 7) of exactly two bytes read byte 1 as the mode (1 enabled, anything
     * else disabled) and always succeed; longer ones read 07, status, mode. Set replies carry a 0
     * or 1 status without a mode. Example: 07 01 gives enabled, 07 00 disabled, 07 01 00 disabled
     * and 07 00 00 a failure.
     */
    private fun parseNoiseReductionModeResponse(response: RecordingResponse): NoiseReductionModeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }

        val responseType = payload[0].toInt() and 0xFF
        if (
            responseType != NOISE_REDUCTION_QUERY_COMMAND_CODE &&
            responseType != NOISE_REDUCTION_SET_COMMAND_CODE
        ) {
            return null
        }

        if (responseType == NOISE_REDUCTION_QUERY_COMMAND_CODE) {
            if (payload.size == 2) {
                val noiseReductionValue = payload[1].toInt() and 0xFF
                return NoiseReductionModeParseResult(
                    commandCode = responseType,
                    success = true,
                    statusCode = 0x01,
                    enabled = noiseReductionValue == 0x01,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }

            val noiseReductionValue = payload[1].toInt() and 0xFF
            if (noiseReductionValue == 0x00) {
                return NoiseReductionModeParseResult(
                    commandCode = responseType,
                    success = false,
                    statusCode = noiseReductionValue,
                    enabled = null,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }

            if (noiseReductionValue == 0x01 && payload.size >= 3) {
                return NoiseReductionModeParseResult(
                    commandCode = responseType,
                    success = true,
                    statusCode = noiseReductionValue,
                    enabled = (payload[2].toInt() and 0xFF) == 0x01,
                    rawPayload = payload.copyOf(),
                    sourceMessage = response.message,
                )
            }

            return null
        }

        val noiseReductionValue = payload[1].toInt() and 0xFF
        if (noiseReductionValue != 0x00 && noiseReductionValue != 0x01) {
            return null
        }

        return NoiseReductionModeParseResult(
            commandCode = responseType,
            success = noiseReductionValue == 0x01,
            statusCode = noiseReductionValue,
            enabled = null,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    private fun parseRecordingFileListFrame(response: RecordingResponse): RecordingFileListFrameParseResult? {
        val payload = normalizeRecordingFileListPayload(response.payload) ?: return null
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != RECORDING_FILE_LIST_COMMAND_CODE) {
            return null
        }

        // An empty list may arrive as: [0x03, 0x00]
        if (payload.size == 2 && (payload[1].toInt() and 0xFF) == 0x00) {
            return RecordingFileListFrameParseResult(
                files = emptyList(),
                rawPayload = payload,
            )
        }

        if (payload.size < 3) {
            return null
        }

        // The declared count is tried as a 16-bit value in both byte orders with entries from offset 3;
        // after a leading zero byte it is also tried one byte later with entries from offset 4.
        // The candidate yielding the most parsed entries wins.
        val candidateOffsets = linkedSetOf<Pair<Int, Int>>() // count, startIndex
        val firstByte = payload[1].toInt() and 0xFF
        val secondByte = payload[2].toInt() and 0xFF
        // Example: 03 00 02 followed by 00 gives count 2 from offset 3 (big-endian), 512 from
        // offset 3 (skipped as over 255), 512 from offset 4 (skipped) and 2 from offset 4.
        candidateOffsets += ((firstByte shl 8) or secondByte) to 3
        candidateOffsets += ((secondByte shl 8) or firstByte) to 3
        if (payload.size >= 4 && firstByte == 0x00) {
            val thirdByte = payload[3].toInt() and 0xFF
            candidateOffsets += ((secondByte shl 8) or thirdByte) to 4
            candidateOffsets += ((thirdByte shl 8) or secondByte) to 4
        }

        var best: List<RecordingFileInfo>? = null
        var bestCount = -1
        for ((declaredCount, startIndex) in candidateOffsets) {
            // Counts above 255 are skipped, which rules out any reading whose high byte is not
            // zero.
            if (declaredCount !in 0..255 || startIndex !in 0..payload.size) {
                continue
            }

            val parsed = if (declaredCount == 0) emptyList<RecordingFileInfo>() else parseRecordingFileEntries(
                payload = payload,
                startOffset = startIndex,
                declaredCount = declaredCount,
            )

            // Ties keep the earlier candidate because the comparison is strict and the set keeps
            // insertion order, so the big-endian reading from offset 3 wins an equal count;
            // duplicate pairs appear only once.
            if (parsed.size > bestCount) {
                bestCount = parsed.size
                best = parsed
            }
        }

        // best stays null only when every candidate was skipped.
        if (best == null) {
            return null
        }
        return RecordingFileListFrameParseResult(
            files = best,
            rawPayload = payload,
        )
    }

    /**
     * Stops at declaredCount entries, when fewer than four bytes remain, or at a zero or
     * overflowing name length, and returns what was parsed so far, so a truncated tail is left
     * out. Example: entry 01 3C 00 05 'a.wav' gives index 1, 60 seconds and name a.wav.
     */
    private fun parseRecordingFileEntries(
        payload: ByteArray,
        startOffset: Int,
        declaredCount: Int,
    ): List<RecordingFileInfo> {
        val recordingFiles = mutableListOf<RecordingFileInfo>()
        var offset = startOffset
        while (recordingFiles.size < declaredCount && offset + 4 <= payload.size) {
            // Entry layout: index byte, 16-bit little-endian duration in seconds, name length, name bytes.
            val index = payload[offset].toInt() and 0xFF
            val durationLow = payload[offset + 1].toInt() and 0xFF
            val durationHigh = payload[offset + 2].toInt() and 0xFF
            // Example: bytes 0x34, 0x12 give durationSeconds 0x1234.
            val durationSeconds = durationLow or (durationHigh shl 8)
            offset += 3

            val fileNameLength = payload[offset].toInt() and 0xFF
            offset += 1
            if (fileNameLength <= 0 || offset + fileNameLength > payload.size) {
                break
            }

            val fileName = String(
                bytes = payload,
                offset = offset,
                length = fileNameLength,
                charset = StandardCharsets.UTF_8,
            )
            offset += fileNameLength
            recordingFiles += RecordingFileInfo(
                index,
                durationSeconds,
                fileName,
                extractCreatedAt(fileName),
            )
        }
        return recordingFiles
    }

    /**
     * Layout 05, status; the status must be 0 or 1.
     */
    private fun parseDeleteRecordingFileResponse(response: RecordingResponse): DeleteRecordingFileParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != DELETE_RECORDING_FILE_COMMAND_TYPE) {
            return null
        }
        val status = payload[1].toInt() and 0xFF
        if (status != 0x00 && status != 0x01) {
            return null
        }
        return DeleteRecordingFileParseResult(
            success = status == 0x01,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Layout E8, length, one unread byte, used KiB as four big-endian bytes, free KiB as four
     * big-endian bytes; the length byte must equal size - 1. Example: used 2048 and free 1024 KiB
     * give usedMegabytes 2, totalKilobytes 3072, usedBytes 2097152 and totalBytes 3145728.
     */
    private fun parseDiskUsageResponse(response: RecordingResponse): DiskUsageParseResult? {
        val payload = response.payload
        if (payload.size < 11) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != DISK_USAGE_COMMAND_CODE) {
            return null
        }

        val payloadLength = payload[1].toInt() and 0xFF
        if (payloadLength != payload.size - 1) {
            return null
        }

        val usedKb = parseUInt32BigEndian(payload, offset = 3).takeIf { it >= 0L } ?: return null
        val freeKb = parseUInt32BigEndian(payload, offset = 7).takeIf { it >= 0L } ?: return null

        return DiskUsageParseResult(
            usedMegabytes = usedKb / 1024L,
            totalKilobytes = usedKb + freeKb,
            usedBytes = usedKb * 1024L,
            totalBytes = (usedKb + freeKb) * 1024L,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Layout E1, level; the level byte is passed through unchecked, so any value 0..255 reaches
     * the caller.
     */
    private fun parseBatteryLevelResponse(response: RecordingResponse): BatteryLevelParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != BATTERY_LEVEL_COMMAND_CODE) {
            return null
        }
        return BatteryLevelParseResult(
            batteryLevel = payload[1].toInt() and 0xFF,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Tries three layouts after the seven header bytes (opcode, state, flag, four duration bytes):
     * the whole tail as the name; a length byte at index 7 with the name from index 8; and byte 6
     * as the length with the name from index 7. The first candidate that decodes to a plausible
     * audio file name wins, for example a tail that is just 'x.wav' matches the first layout.
     */
    private fun parseStopRecordFileName(payload: ByteArray): String? {
        if (payload.size <= 7) {
            return null
        }

        val remainingLength = payload.size - 7
        decodeStopRecordFileName(payload, fileNameOffset = 7, fileNameLength = remainingLength)?.let {
            return it
        }

        val trailingLength = payload[7].toInt() and 0xFF
        decodeStopRecordFileName(payload, fileNameOffset = 8, fileNameLength = trailingLength)?.let {
            return it
        }

        val lengthBeforeName = payload[6].toInt() and 0xFF
        decodeStopRecordFileName(payload, fileNameOffset = 7, fileNameLength = lengthBeforeName)?.let {
            return it
        }

        return null
    }

    /**
     * Returns null on bad bounds, or when the trimmed text contains control characters or lacks a
     * known audio extension.
     */
    private fun decodeStopRecordFileName(
        payload: ByteArray,
        fileNameOffset: Int,
        fileNameLength: Int,
    ): String? {
        if (fileNameOffset < 0 || fileNameLength <= 0 || fileNameOffset + fileNameLength > payload.size) {
            return null
        }

        // Strip spaces, control characters and NUL padding from both ends.
        return String(
            bytes = payload,
            offset = fileNameOffset,
            length = fileNameLength,
            charset = StandardCharsets.UTF_8,
        ).trim { it <= ' ' || it == '\u0000' }.takeIf(::isLikelyAudioFileName)
    }

    /**
     * Returns -1 when fewer than four bytes remain from offset, a value no reading can produce,
     * which callers filter with takeIf { it >= 0 }. Example: 00 01 00 00 gives 65536.
     */
    private fun parseUInt32BigEndian(source: ByteArray, offset: Int): Long {
        if (offset + 3 >= source.size) {
            return -1L
        }

        return (
            ((source[offset].toLong() and 0xFF) shl 24) or
                ((source[offset + 1].toLong() and 0xFF) shl 16) or
                ((source[offset + 2].toLong() and 0xFF) shl 8) or
                (source[offset + 3].toLong() and 0xFF)
            )
    }

    /**
     * Layout E4, status; any status parses, and enabled means status 1.
     */
    private fun parseUdiskModeResponse(response: RecordingResponse): UdiskModeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != UDISK_MODE_COMMAND_CODE) {
            return null
        }

        val statusValue = payload[1].toInt() and 0xFF
        return UdiskModeParseResult(
            enabled = statusValue == 0x01,
            statusCode = statusValue,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Layout E6, SSID length, SSID, password length, password; both are trimmed and must be
     * non-empty. Example: E6 02 'ab' 08 'abcdefgh' gives SSID ab and password abcdefgh. The reply
     * carries no address or port, so a fixed host and DEFAULT_WIFI_SOCKET_PORT are filled in.
     */
    private fun parseOtaHotspotInfo(
        response: RecordingResponse,
    ): OtaHotspotInfoParseResult? {
        val payload = response.payload
        if (payload.size < 4) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != OTA_OPEN_WIFI_COMMAND_CODE) {
            return null
        }

        val ssidLength = payload[1].toInt() and 0xFF
        if (ssidLength <= 0 || 2 + ssidLength > payload.size) {
            return null
        }
        val hotspotSsid = String(payload, 2, ssidLength, StandardCharsets.UTF_8).trim()
        val passwordOffset = 2 + ssidLength
        if (passwordOffset >= payload.size) {
            return null
        }
        val passwordLength = payload[passwordOffset].toInt() and 0xFF
        val passwordStart = passwordOffset + 1
        if (passwordLength <= 0 || passwordStart + passwordLength > payload.size) {
            return null
        }
        val hotspotPassword = String(payload, passwordStart, passwordLength, StandardCharsets.UTF_8).trim()
        if (hotspotSsid.isEmpty() || hotspotPassword.isEmpty()) {
            return null
        }

        return OtaHotspotInfoParseResult(
            ssid = hotspotSsid,
            password = hotspotPassword,
            ip = "192.168.10.1",
            port = DEFAULT_WIFI_SOCKET_PORT,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Layout E7, status; any status parses, and success means status
     * OTA_START_UPGRADE_SUCCESS_CODE.
     */
    private fun parseOtaStartUpgradeAck(response: RecordingResponse): OtaStartUpgradeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != OTA_START_UPGRADE_COMMAND_CODE) {
            return null
        }

        val statusValue = payload[1].toInt() and 0xFF
        return OtaStartUpgradeParseResult(
            success = statusValue == OTA_START_UPGRADE_SUCCESS_CODE,
            statusCode = statusValue,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Everything after the opcode is read as UTF-8, trimmed of spaces, control characters and
     * NULs, and cut at the first comma. Example: E3 'abc,def' gives 'abc'; an all-blank text
     * returns null.
     */
    private fun parseDeviceVersionResponse(
        response: RecordingResponse,
    ): DeviceVersionParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != DEVICE_VERSION_COMMAND_CODE) {
            return null
        }

        val version = String(payload, 1, payload.size - 1, StandardCharsets.UTF_8)
            .trim { it <= ' ' || it == '\u0000' }
            .substringBefore(",")
            .trim()
        if (version.isEmpty()) {
            return null
        }

        return DeviceVersionParseResult(
            version = version,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    /**
     * Layout E5, status; any status parses, and success means status 1.
     */
    private fun parseSyncTimeResponse(
        response: RecordingResponse,
    ): SyncTimeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != SYNC_TIME_COMMAND_CODE) {
            return null
        }

        val statusValue = payload[1].toInt() and 0xFF
        return SyncTimeParseResult(
            success = statusValue == 0x01,
            statusCode = statusValue,
            rawPayload = payload.copyOf(),
            sourceMessage = response.message,
        )
    }

    private const val CMD_WIFI_CONTROL = 0xF3
    private const val WIFI_MODE_OFF = 0x00
    private const val WIFI_MODE_ON = 0x01
    /**
     * Smallest frame the INFO branch considers: opcode, length and at least one body byte.
     */
    private const val WIFI_INFO_FRAME_MIN_LENGTH = 3

    private const val DEFAULT_AP_PASSWORD = "12345678"
    /**
     * Port reported in a valid INFO frame; it has the same value as DEFAULT_WIFI_SOCKET_PORT.
     */
    private const val DEFAULT_TCP_PORT = 22000

    /**
     * Frames are told apart by shape: exactly three bytes with byte 1 equal to 0 or 1 is an ACK,
     * so such a frame is never read as INFO. Otherwise byte 1 must equal the body length and the
     * body is 'ssid,password'. Example: F3 01 01 is an accepted ACK and F3 03 'a,b' is INFO with
     * SSID a and password b. A missing password falls back to a fixed default, and a missing SSID
     * gives an INFO result with success false.
     */
    private fun parseWifiControlResponse(response: RecordingResponse): WifiControlParseResult? {
        val frame = response.payload
        if (frame.size < 2) {
            return null
        }
        val cmd = frame[0].toInt() and 0xFF
        if (cmd != CMD_WIFI_CONTROL) {
            return null
        }

        val modeOrLen = frame[1].toInt() and 0xFF
        // ACK-only form -> modeOrLen as mode, followed by a single result byte.
        if (frame.size == 3 && (modeOrLen == WIFI_MODE_OFF || modeOrLen == WIFI_MODE_ON)) {
            val result = frame[2].toInt() and 0xFF
            if (result != 0x00 && result != 0x01) {
                return null
            }
            return WifiControlParseResult(
                WifiControlFrameKind.ACK,
                result == 0x01,
                frame.copyOf(),
                response.message
            )
        }

        // Info form -> [cmd][len][ssid,password]
        if (frame.size < WIFI_INFO_FRAME_MIN_LENGTH) {
            return null
        }
        val declaredBodyLen = frame[1].toInt() and 0xFF
        val bodyLen = frame.size - 2
        if (bodyLen != declaredBodyLen) {
            return null
        }

        val body = if (bodyLen > 0) {
            String(frame, 2, bodyLen, StandardCharsets.UTF_8).trim { it <= ' ' || it == '\u0000' }
        } else {
            ""
        }
        val parts = body.split(",")
        val ssid = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
        val password = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_AP_PASSWORD
        val valid = ssid != null

        return WifiControlParseResult(
            WifiControlFrameKind.INFO,
            valid,
            frame.copyOf(),
            response.message,
            ssid,
            password,
            if (valid) "" else null,
            if (valid) DEFAULT_TCP_PORT else null
        )
    }

    /**
     * Sends params as a URL-encoded form with 10 s connect and read timeouts; a given token goes
     * both into an 'accessToken' header and a Bearer Authorization header. Error statuses still
     * parse the JSON body from the error stream, so the business code and message survive. A blank
     * body throws ApiAuthenticationException with the HTTP status, invalid JSON throws
     * JSONException, and a missing code reads as 0.
     */
    private fun postApiForm(
        baseUrl: String,
        path: String,
        params: Map<String, String>,
        accessToken: String? = null,
        enableLog: Boolean = true
    ): ApiEnvelope {
        val url = URL("${baseUrl.trim().trimEnd(*charArrayOf())}$path")
        val body = params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val apiName = authApiName(path)
        if (enableLog) {
            val maskedToken = maskToken(accessToken)
            val maskedBody = maskAuthParams(params)
            "auth api request: api=$apiName, url=$url, accessToken=$maskedToken, body=$maskedBody"
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.doInput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json")
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("accessToken", it) }
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
                output.flush()
            }
            val responseCode = connection.responseCode
            // Error bodies are read from the error stream so the server message is kept.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            if (raw.isBlank()) {
                if (enableLog) {
                    "auth api response empty: api=$apiName, http=$responseCode"
                }
                throw ApiAuthenticationException("empty response from server, http=$responseCode", responseCode)
            }
            val json = JSONObject(raw)
            val envelope = ApiEnvelope(
                json.optInt("code", 0),
                json.optString("msg", "").takeIf { it.isNotBlank() },
                json.optJSONObject("data"),
                raw
            )
            if (enableLog) {
                "auth api response: api=$apiName, http=$responseCode, code=${envelope.code}, " +
                    "msg=${envelope.msg ?: "-"}, raw=${limitLog(envelope.raw)}"
            }
            return envelope
        } catch (e: Throwable) {
            if (enableLog) {
                "auth api exception: api=$apiName, url=$url, error=${e.message}"
            }
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same as postApiForm, but the body is multipart/form-data built by buildMultipartBody and the
     * envelope is parsed by parseApiEnvelope.
     */
    private fun postApiMultipart(
        baseUrl: String,
        path: String,
        params: Map<String, String>,
        accessToken: String? = null,
        enableLog: Boolean = true
    ): ApiEnvelope {
        val url = URL("${baseUrl.trim().trimEnd(*charArrayOf())}$path")
        val apiName = authApiName(path)
        val boundary = "----RecordingCardSdk${System.currentTimeMillis()}"
        if (enableLog) {
            val maskedToken = maskToken(accessToken)
            val maskedBody = maskAuthParams(params)
            "auth api request(multipart): api=$apiName, url=$url, accessToken=$maskedToken, body=$maskedBody"
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.doInput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.setRequestProperty("Accept", "application/json")
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("accessToken", it) }
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            connection.outputStream.use { output ->
                output.write(buildMultipartBody(params, boundary))
                output.flush()
            }
            val responseCode = connection.responseCode
            // Error bodies are read from the error stream so the server message is kept.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
            return parseApiEnvelope(raw ?: "", responseCode, apiName, enableLog)
        } catch (e: Throwable) {
            if (enableLog) {
                "auth api exception(multipart): api=$apiName, url=$url, error=${e.message}"
            }
            throw e
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Creates the download directory if needed and returns a file named
     * '<prefix>_<millis>_<sanitized name>', deleting any file already at that path; the caller
     * opens the stream. Example: prefix wifi and 'rec 1.wav' at millis 5 give 'wifi_5_rec_1.wav'.
     */
    private fun prepareDownloadOutputFile(appContext: Context, fileName: String, transportPrefix: String): File {
        val baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir
        val outputDir = File(baseDir, DOWNLOAD_OUTPUT_DIR)
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw IllegalStateException("failed to create download output directory: ${outputDir.absolutePath}")
        }
        val safeName = sanitizeDownloadFileName(fileName)
        val outputFile = File(outputDir, "${transportPrefix}_${System.currentTimeMillis()}_$safeName")
        if (outputFile.exists()) {
            runCatching { outputFile.delete() }
        }
        return outputFile
    }

    // Background step of prepareOtaFirmwareFromUrl: downloads the firmware and stores it for the OTA upgrade.
    private fun prepareOtaFirmwareFromUrlTask(
        runtime: SdkRuntime,
        fileName: String,
        url: String,
        timeoutMillis: Long,
        expectedBytes: Long?,
        targetVersion: String,
        callback: OtaFirmwarePrepareCallback
    ) {
        // The firmware is stored under filesDir with the caller's file name, replacing any earlier
        // file of that name.
        val file = File(runtime.appContext.filesDir, fileName)
        if (file.exists()) {
            runCatching { file.delete() }
        }
        val downloadedBytes = downloadToFile(url, file, timeoutMillis)
        if (downloadedBytes <= 0L || !file.exists()) {
            throw IllegalStateException("firmware download failed or empty")
        }
        // The size check applies only to a positive expectedBytes; a mismatch deletes the download
        // before throwing.
        if (expectedBytes != null && expectedBytes > 0L && downloadedBytes != expectedBytes) {
            runCatching { file.delete() }
            throw IllegalStateException("firmware size mismatch expected=$expectedBytes actual=$downloadedBytes")
        }
        // Preparing new firmware clears the stored upgrade URL, so
        // connectHotspotAndInitCommunication must run again before sendOtaUpgradeCommand can be
        // called without an explicit url.
        synchronized(this) {
            runtime.otaFirmwareFile = file
            runtime.otaTargetVersion = targetVersion.trim()
            runtime.otaUpgradeUrl = null
        }
        mainHandler.post {
            callback.onSuccess(OtaFirmwarePrepareResult(file, file.name, targetVersion.trim(), downloadedBytes))
        }
    }

    /**
     * Called from the task's catch on the worker thread, so onFailure runs there, not on the main
     * thread.
     */
    private fun prepareOtaFirmwareFromUrlFailure(callback: OtaFirmwarePrepareCallback, error: Throwable) {
        callback.onFailure(error)
    }

    /**
     * WAIT_START scans for the start or reject frame, RECEIVING_BODY writes file bytes, and
     * WAIT_END looks for the end frame once the declared size is reached.
     */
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
            // Each payload re-arms the timeout, so timeoutMillis limits the gap between payloads,
            // not the whole transfer.
            pending.buffer = appendBytes(pending.buffer, payload)
            mainHandler.removeCallbacks(pending.timeoutRunnable)
            mainHandler.postDelayed(pending.timeoutRunnable, pending.timeoutMillis)

            // The loop runs states until one needs more bytes or the transfer ends. Events are
            // only collected here and delivered after the lock is released, so callbacks never run
            // while this monitor is held.
            while (true) {
                when (pending.state) {
                    BleFileDownloadState.WAIT_START -> {
                        val failIndex = indexOfPattern(pending.buffer, byteArrayOf(WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte(), WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE.toByte()))
                        val okStartIndex = indexOfPattern(pending.buffer, byteArrayOf(WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte(), WIFI_FILE_DOWNLOAD_START_SUB_CODE.toByte()))

                        // A reject frame wins only when it appears before any start frame; bytes
                        // after it are kept but the request is already cleared.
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
                                appContext = runtime.appContext,
                                success = false,
                                endFrame = failFrame,
                                message = "device rejected ble download before start, status=0x00"
                            )
                            callbackEvents.add(
                                BleFileDownloadDispatchEvent.Failed(
                                    callback = pending.callback,
                                    throwable = IllegalStateException(failResult.message ?: "ble download failed"),
                                    partial = failResult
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
                        // Bytes before the start frame are dropped.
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
                            // Example: 04 01 00 00 10 00 declares 4096 bytes. If fewer than four
                            // bytes follow the start frame in the buffer, the size is not waited
                            // for and the transfer runs without a declared size.
                            val candidateTotalBytes = parseUInt32BigEndian(pending.buffer, sizeBodyStart)
                            hasDeclaredSize = candidateTotalBytes in 1L..BLE_FILE_DOWNLOAD_SIZED_HEADER_MAX
                            if (hasDeclaredSize) {
                                declaredSize = candidateTotalBytes
                            } else if (runtime.config.enableLog) {
                                Log.d(
                                    TAG,
                                    "ble download start frame has no reliable size header, fallback to end-frame mode, candidateSize=$candidateTotalBytes"
                                )
                            }
                        }
                        // In sized mode the four size bytes become part of the recorded start
                        // frame and are removed from the body.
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

                        // The output file is opened only after a start frame, so a rejected
                        // download never creates a file.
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
                                    partial = pending.toResult(
                                        appContext = runtime.appContext,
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

                        // Without a declared size the whole buffer is one chunk unless it is
                        // exactly a two-byte end frame, so an end frame is recognised only when it
                        // arrives as its own payload.
                        if (pending.totalBytes <= 0L) {
                            if (pending.buffer.size == 2 &&
                                pending.buffer[0] == WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte() &&
                                (pending.buffer[1] == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE.toByte() ||
                                    pending.buffer[1] == WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE.toByte())
                            ) {
                                if (pending.buffer[1] == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE.toByte()) {
                                    // On a successful end the total becomes the received count and
                                    // progress is set to 100.
                                    pending.totalBytes = pending.receivedBytes
                                    pending.progress = 100
                                }

                                val endStatus = pending.buffer[1].toInt() and 0xff
                                val endFrame = pending.buffer.copyOf()
                                pending.buffer = ByteArray(0)
                                val success = endStatus == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE
                                runtime.pendingBleFileDownload = null
                                mainHandler.removeCallbacks(pending.timeoutRunnable)
                                finishBleDownloadOutput(pending = pending, success = success)
                                val failMessage = if (success)
                                    ""
                                else
                                    "ble download end failed, status=$endStatus, received=${pending.receivedBytes}"
                                val result = pending.toResult(
                                    appContext = runtime.appContext,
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
                                            partial = result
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
                                    appContext = runtime.appContext,
                                    success = false,
                                    endFrame = null,
                                    message = errorMessage
                                )
                                callbackEvents.add(
                                    BleFileDownloadDispatchEvent.Failed(
                                        callback = pending.callback,
                                        throwable = writeError,
                                        partial = result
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

                        // With a declared size only the bytes still owed are taken from the
                        // buffer; anything after them stays for the end-frame search.
                        val remain = pending.totalBytes - pending.receivedBytes
                        if (remain <= 0L) {
                            pending.state = BleFileDownloadState.WAIT_END
                            continue
                        }

                        // A two-byte end frame arriving before all declared bytes ends the
                        // transfer, as a failure when bytes are missing.
                        if (pending.buffer.size == 2 &&
                            pending.buffer[0] == WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte() &&
                            (pending.buffer[1] == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE.toByte() ||
                                pending.buffer[1] == WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE.toByte())
                        ) {
                            val endStatus = pending.buffer[1].toInt() and 0xff
                            val endFrame = pending.buffer.copyOf()
                            pending.buffer = ByteArray(0)
                            val success = endStatus == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE &&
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
                                appContext = runtime.appContext,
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
                                        partial = result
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
                                appContext = runtime.appContext,
                                success = false,
                                endFrame = null,
                                message = errorMessage
                            )
                            callbackEvents.add(
                                BleFileDownloadDispatchEvent.Failed(
                                    callback = pending.callback,
                                    throwable = writeError,
                                    partial = result
                                )
                            )
                            break
                        }

                        pending.receivedBytes += chunkLen
                        // Example: 1024 of 4096 bytes gives progress 25.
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

                        // Once the declared size is reached, remaining buffered bytes are searched
                        // for the end frame in the next pass.
                        if (pending.receivedBytes >= pending.totalBytes) {
                            pending.state = BleFileDownloadState.WAIT_END
                        }
                    }

                    // Bytes before the end frame are discarded without being written, and bytes
                    // after it are dropped with the cleared request.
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
                        val success = endStatus == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE && reachedExpectedEnd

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
                            appContext = runtime.appContext,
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
                                    partial = result
                                )
                            }
                        )
                        break
                    }
                }
            }
        }

        // Chunk callbacks run here on the caller's thread, in order, and their exceptions are
        // logged and swallowed. The other events are posted to the main thread, so onAudioChunk
        // can run before the posted onStart.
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
                        Log.d(TAG, "ble chunk callback failed: ${callbackError.message}")
                    }
                }
                continue
            }

            mainHandler.post {
                dispatchBleFileDownloadEvent(event, runtime)
            }
        }
    }

    // Stage of a Wi-Fi file transfer: waiting for the start frame, streaming the body, waiting for the end frame.
    enum class WifiFileDownloadState {
        WAIT_START,
        RECEIVING_BODY,
        WAIT_END,
    }

    /**
     * Runs on the main thread. Succeeded also opens the share sheet for the saved file; Chunk does
     * nothing here because chunks are delivered directly by the parser.
     */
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

    /**
     * Every socket packet first goes raw to onSocketPacket of the pending download's callback,
     * outside the lock. The same state machine as the BLE parser then runs, except that the start
     * frame must carry a four-byte size (six bytes in all) and a size of 0 fails the download.
     */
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
            // As with BLE, each packet re-arms the timeout, so it bounds the silence between
            // packets.
            mainHandler.postDelayed(pending.timeoutRunnable, pending.timeoutMillis)

            while (true) {
                when (pending.state) {
                    WifiFileDownloadState.WAIT_START -> {
                        val failIndex = indexOfPattern(pending.buffer, byteArrayOf(WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte(), WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE.toByte()))
                        val okIndex = indexOfPattern(pending.buffer, byteArrayOf(WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte(), WIFI_FILE_DOWNLOAD_START_SUB_CODE.toByte()))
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
                                success = false,
                                endFrame = failFrame,
                                message = "device rejected download before start, status=0x00",
                            )
                            events += WifiFileDownloadDispatchEvent.Failed(
                                pending.callback,
                                IllegalStateException(result.message ?: "download failed"),
                                result,
                            )
                            break
                        }
                        // As in the BLE parser, one trailing byte is kept in case it starts a
                        // frame split across packets.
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
                        // A four-byte value cannot exceed UInt.MAX_VALUE, so in practice only a
                        // size of 0 is rejected here.
                        if (size <= 0L || size > UInt.MAX_VALUE.toLong()) {
                            val throwable = IllegalStateException("invalid download size=$size")
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = false)
                            val result = pending.toResult(
                                appContext = runtime.appContext,
                                success = false,
                                endFrame = null,
                                message = throwable.message,
                            )
                            events += WifiFileDownloadDispatchEvent.Failed(pending.callback, throwable, result)
                            break
                        }
                        pending.totalBytes = size
                        pending.startFrame = header
                        pending.state = WifiFileDownloadState.RECEIVING_BODY
                        pending.buffer = pending.buffer.copyOfRange(6, pending.buffer.size)
                        // The file is created only after a valid size is known.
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
                                    success = false,
                                    endFrame = null,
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
                        // A lone two-byte end frame before the body is complete ends the transfer;
                        // success needs status 02 and every declared byte.
                        if (
                            closeFrame.size == 2 &&
                            closeFrame[0] == WIFI_FILE_DOWNLOAD_COMMAND_CODE.toByte() &&
                            (closeFrame[1] == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE.toByte() ||
                                closeFrame[1] == WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE.toByte())
                        ) {
                            val status = closeFrame[1].toInt() and 0xFF
                            val rawFrame = closeFrame.copyOf()
                            pending.buffer = ByteArray(0)
                            val complete = pending.receivedBytes == pending.totalBytes
                            val success = status == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE && complete
                            runtime.pendingWifiFileDownload = null
                            mainHandler.removeCallbacks(pending.timeoutRunnable)
                            finishWifiDownloadOutput(pending, success = success)
                            val result = pending.toResult(
                                appContext = runtime.appContext,
                                success = success,
                                endFrame = rawFrame,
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
                        // Takes only the bytes still owed; surplus bytes stay for WAIT_END.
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
                                    success = false,
                                    endFrame = null,
                                    message = writeError.message ?: "failed to write wifi audio chunk",
                                ),
                            )
                            break
                        }
                        pending.receivedBytes += consumeLen
                        // Example: 1500 of 3000 bytes gives 50.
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

                    // As in the BLE parser, bytes before the end frame are discarded and success
                    // needs status 02 with every declared byte received.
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
                        val success = status == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE &&
                            pending.receivedBytes == pending.totalBytes
                        runtime.pendingWifiFileDownload = null
                        mainHandler.removeCallbacks(pending.timeoutRunnable)
                        finishWifiDownloadOutput(pending, success = success)
                        val result = pending.toResult(
                            appContext = runtime.appContext,
                            success = success,
                            endFrame = rawFrame,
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
        // Chunk callbacks run on the socket read thread in order; the other events are posted to
        // the main thread.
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

    /**
     * Runs on the main thread. Succeeded also launches the share sheet for the saved file.
     */
    private fun dispatchWifiFileDownloadEvent(
        event: WifiFileDownloadDispatchEvent,
        runtime: SdkRuntime,
    ) {
        when (event) {
            is WifiFileDownloadDispatchEvent.Started -> {
                event.callback.onStart(event.fileName, event.totalBytes, event.rawHeader)
            }

            is WifiFileDownloadDispatchEvent.Chunk,
            is WifiFileDownloadDispatchEvent.Progress,
            is WifiFileDownloadDispatchEvent.FailedWithMessage -> {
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

    /**
     * START and CONTINUE share the name 'continue', so their command names and request ids look
     * the same; STOP is named 'end'.
     */
    private fun RecordControlAction.protocolName(): String {
        return when (this) {
            RecordControlAction.START_NEW -> "start_new"
            RecordControlAction.CONTINUE -> "continue"
            RecordControlAction.START -> "continue"
            RecordControlAction.PAUSE -> "pause"
            RecordControlAction.STOP -> "end"
        }
    }

    /**
     * Timeout body that checks the runtime and callback before clearing the battery slot, then
     * reports the payloads seen.
     */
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

    /**
     * Timeout body for the device version slot, with the same runtime and callback checks.
     */
    private fun onDeviceVersionQueryTimeout(
        callback: DeviceVersionQueryCallback,
        timeoutMillis: Long,
        runtime: SdkRuntime
    ) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingDeviceVersionQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingDeviceVersionQuery = null
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            DeviceVersionQueryTimeoutException("queryDeviceVersion timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    /**
     * Uses the 5 s default.
     */
    fun queryDiskUsage(callback: DiskUsageQueryCallback) {
        queryDiskUsage(DEFAULT_DISK_USAGE_QUERY_TIMEOUT_MILLIS, callback)
    }

    /**
     * Timeout body for the disk usage slot, with the same runtime and callback checks.
     */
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

    /**
     * Uses the 5 s default.
     */
    fun queryNoiseReductionMode(callback: NoiseReductionModeCallback) {
        queryNoiseReductionMode(DEFAULT_NOISE_REDUCTION_MODE_TIMEOUT_MILLIS, callback)
    }

    /**
     * Uses the 5 s default.
     */
    fun queryRecordState(callback: RecordStateQueryCallback) {
        queryRecordState(DEFAULT_RECORD_STATE_TIMEOUT_MILLIS, callback)
    }

    /**
     * Timeout body for the record state slot, with the same runtime and callback checks.
     */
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

    /**
     * Uses the 8 s default, longer than the others because the list arrives in several frames.
     */
    fun queryRecordingFileList(callback: RecordingFileListCallback) {
        queryRecordingFileList(DEFAULT_RECORDING_FILE_LIST_TIMEOUT_MILLIS, callback)
    }

    /**
     * Completes the file-list request with everything gathered so far and cancels both timers; the
     * files and frames are copied for the caller.
     */
    private fun onRecordingFileListSettled(runtime: SdkRuntime, callback: RecordingFileListCallback) {
        val pending = synchronized(this) {
            if (RecordingCardSdk.runtime !== runtime) return
            val current = runtime.pendingRecordingFileListQuery
            if (current == null || current.callback !== callback) return
            runtime.pendingRecordingFileListQuery = null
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

    /**
     * Fails the file-list request even if some frames were gathered; those entries are not
     * delivered.
     */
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
            mainHandler.removeCallbacks(current.settleRunnable)
            current
        }
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            RecordingFileListTimeoutException("queryRecordingFileList timeout after ${timeoutMillis}ms, observed=$observed")
        )
    }

    /**
     * Uses the 5 s default.
     */
    fun queryRecordingGain(callback: RecordingGainCallback) {
        queryRecordingGain(DEFAULT_RECORDING_GAIN_TIMEOUT_MILLIS, callback)
    }

    /**
     * Uses the 5 s default.
     */
    fun queryRecordingMode(callback: RecordingModeQueryCallback) {
        queryRecordingMode(DEFAULT_RECORDING_MODE_QUERY_TIMEOUT_MILLIS, callback)
    }

    /**
     * Timeout body for the recording mode query, with the same runtime and callback checks.
     */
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

    /**
     * Uses the 5 s default.
     */
    fun queryUdiskMode(callback: UdiskModeCallback) {
        queryUdiskMode(DEFAULT_UDISK_MODE_TIMEOUT_MILLIS, callback)
    }

    /**
     * Renames within the same directory to 'streaming_<millis>_<sanitized device name>'. When the
     * name is blank or renameTo fails, the original file is returned, so the caller always gets a
     * file to share.
     */
    private fun renameStreamingCaptureFile(sourceFile: File, targetFileName: String?): File {
        val trimmed = targetFileName?.trim().orEmpty()
        if (trimmed.isBlank()) {
            return sourceFile
        }
        val safeName = sanitizeDownloadFileName(trimmed)
        val renamed = File(sourceFile.parentFile, "streaming_${System.currentTimeMillis()}_$safeName")
        return if (sourceFile.renameTo(renamed)) renamed else sourceFile
    }

    /**
     * Signed request carrying only auth_code, timestamp, platform and sign. Business code 1 means
     * success; anything else throws ApiAuthenticationException with the server message, or the
     * code when no message is given.
     */
    private fun requestAccessTokenFromServer(runtime: SdkRuntime): CloudAuthSession {
        val params = signedParams(runtime.config, emptyMap())
        val envelope = postApiForm(
            runtime.config.apiBaseUrl,
            "/api/auth/getAccessToken",
            params,
            enableLog = runtime.config.enableLog
        )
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

    /**
     * Asks the system to join the hotspot through a WifiNetworkSpecifier request with a WPA2
     * passphrase; the system may ask the user to confirm. The callback is stored before waiting,
     * so cleanupOtaNetworkBinding can unregister it on timeout or failure. On success it stays
     * registered, which keeps the requested network up.
     */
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
        val network = Ref.ObjectRef<Network?>()
        val error = Ref.ObjectRef<Throwable?>()
        val callback = HotspotNetworkCallback(network, latch, error)
        connectivityManager.requestNetwork(request, callback)
        synchronized(this) {
            runtime.otaNetworkCallback = callback
        }
        if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            cleanupOtaNetworkBinding(runtime, connectivityManager)
            throw IllegalStateException("connect hotspot timeout after ${timeoutMillis}ms")
        }
        val failure = error.element
        if (failure != null) {
            cleanupOtaNetworkBinding(runtime, connectivityManager)
            throw failure
        }
        return network.element ?: throw IllegalStateException("connect hotspot failed without network")
    }

    /**
     * Records the network offered or an unavailable error and releases the latch; a later
     * onAvailable only replaces the stored network.
     */
    private class RequestHotspotNetworkCallback(
        private val latch: CountDownLatch
    ) : ConnectivityManager.NetworkCallback() {
        var network: Network? = null
        var error: Throwable? = null

        override fun onAvailable(available: Network) {
            network = available
            latch.countDown()
        }

        override fun onUnavailable() {
            error = IllegalStateException("connect hotspot unavailable")
            latch.countDown()
        }
    }

    /**
     * Queries when requestedMode is null and sets otherwise; the pending record keeps
     * requestedMode so the reply handler can expect opcode 7 or 12. Example:
     * setNoiseReductionMode(true) sends 0C 01.
     */
    private fun requestNoiseReductionMode(
        requestedMode: Boolean?,
        timeoutMillis: Long,
        callback: NoiseReductionModeCallback
    ) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingNoiseReductionMode(
            runtime,
            IllegalStateException("A previous noise reduction call was replaced by a new one.")
        )
        val timeoutRunnable = Runnable { onNoiseReductionModeTimeout(callback, timeoutMillis, runtime) }
        synchronized(this) {
            runtime.pendingNoiseReductionMode = PendingNoiseReductionMode(callback, timeoutRunnable, requestedMode)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        // A null mode sends the query opcode, otherwise the set opcode with the on/off flag.
        val payload = if (requestedMode == null) {
            byteArrayOf(NOISE_REDUCTION_QUERY_COMMAND_CODE.toByte())
        } else {
            byteArrayOf(NOISE_REDUCTION_SET_COMMAND_CODE.toByte(), (if (requestedMode) 1 else 0).toByte())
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

    /**
     * Timeout body for the noise reduction slot, reporting the requested mode and the payloads
     * seen.
     */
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
        val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
        callback.onFailure(
            NoiseReductionModeTimeoutException(
                "noise reduction call timeout after ${timeoutMillis}ms, request=${pending.requestedMode}, observed=$observed"
            )
        )
    }

    /**
     * Uses the 8 s default.
     */
    fun requestOtaHotspotInfo(callback: OtaHotspotInfoCallback) {
        requestOtaHotspotInfo(DEFAULT_OTA_OPEN_WIFI_TIMEOUT_MILLIS, callback)
    }

    /**
     * Fails with a plain IllegalStateException rather than a dedicated timeout exception type.
     */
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

    /**
     * The gain must be 0..63 when setting. Example: setRecordingGain(40) sends 0B 28, and a query
     * sends 06 alone.
     */
    private fun requestRecordingGain(requestedGain: Int?, timeoutMillis: Long, callback: RecordingGainCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        require(requestedGain == null || requestedGain in 0..63) { "requestedGain must be in range 0..63." }
        val runtime = requireRuntime()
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
            byteArrayOf(GAIN_QUERY_COMMAND_CODE.toByte())
        } else {
            byteArrayOf(GAIN_SET_COMMAND_CODE.toByte(), (requestedGain and 0xFF).toByte())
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

    /**
     * Timeout body for the recording gain slot, reporting the requested gain and the payloads
     * seen.
     */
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

    /**
     * Adds refresh_token to the signed parameters, so the sign covers it too; business code 1
     * means success.
     */
    private fun requestRefreshTokenFromServer(runtime: SdkRuntime, refreshToken: String): CloudAuthSession {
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

    private const val TAG = "RecordingCardSdk"
    /**
     * PREF_NAME and PREF_KEY_PAYLOAD name the private SharedPreferences entry that holds the
     * encrypted device check cache.
     */
    private const val PREF_NAME = "recording_card_check_dev_cache"
    private const val PREF_KEY_PAYLOAD = "payload_v1"

    // Queries the U-disk mode when requestedMode is null, otherwise sets it.
    private fun requestUdiskMode(
        requestedMode: Boolean?,
        timeoutMillis: Long,
        callback: UdiskModeCallback
    ) {
        require(timeoutMillis > 0) { "timeoutMillis must be greater than 0." }

        val activeRuntime = requireRuntime()
        clearPendingUdiskMode(
            runtime = activeRuntime,
            error = IllegalStateException("A previous U-disk mode call was replaced by a new one.")
        )

        // Checks the runtime and callback before clearing, so a timeout left from a replaced call
        // does nothing.
        val timeoutRunnable = Runnable {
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

        synchronized(this) {
            activeRuntime.pendingUdiskMode = PendingUdiskMode(
                callback = callback,
                timeoutRunnable = timeoutRunnable,
                requestedMode = requestedMode
            )
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        // A query sends E4 alone; a set sends E4 01 or E4 00.
        val payload = if (requestedMode == null) {
            byteArrayOf(UDISK_MODE_COMMAND_CODE.toByte())
        } else {
            byteArrayOf(UDISK_MODE_COMMAND_CODE.toByte(), if (requestedMode) 0x01 else 0x00)
        }
        runCatching {
            activeRuntime.connector.sendCommand(
                RecordingCommand(
                    name = if (requestedMode == null) "query_udisk_mode" else "set_udisk_mode",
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

    /**
     * Reads the volatile field once; callers keep the returned runtime so a concurrent release or
     * re-initialize does not switch runtimes in the middle of a call.
     */
    private fun requireRuntime(): SdkRuntime {
        return runtime
            ?: throw RecordingCardSdkNotInitializedException(
                "RecordingCardSdk is not initialized. Call initialize(...) first."
            )
    }

    /**
     * Starts a new unnamed thread for each call, with no pooling or cancellation. An exception
     * from action is posted to the main thread as onFailure; whatever action posts itself follows
     * its own thread rules.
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

    /**
     * Builds auth_code, timestamp in seconds and platform, then the extras, and appends sign
     * computed over all of them; an extra with one of the same keys replaces it. Insertion order
     * is kept for the form body, while generateSign sorts the keys itself.
     */
    private fun signedParams(
        config: RecordingCardConfig,
        extra: Map<String, String>
    ): Map<String, String> {
        val params = linkedMapOf<String, String>()
        params["auth_code"] = config.appKey.trim()
        params["timestamp"] = (System.currentTimeMillis() / 1000L).toString()
        params["platform"] = "android"
        params.putAll(extra)
        params["sign"] = generateSign(source = params, signKey = config.signKey)
        return params
    }

    /**
     * Blank names become 'recording.bin'; each run of path separators, reserved characters or
     * whitespace becomes one underscore. Example: 'a b/c.wav' gives 'a_b_c.wav'.
     */
    private fun sanitizeDownloadFileName(fileName: String): String {
        val trimmed = fileName.trim().ifBlank { "recording.bin" }
        return trimmed.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
    }

    /**
     * Stores 'mac|hash|millis' encrypted; loadCheckDevCache expects exactly three parts, so a
     * field containing '|' makes the entry unreadable. apply writes to disk in the background.
     */
    private fun saveCheckDevCache(context: Context, cache: CheckDevCache) {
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

    /**
     * One thread per socket reads up to 4096 bytes at a time; each packet goes first to the Wi-Fi
     * download parser and then to the data listeners. End of stream closes the socket with
     * notification, and an exception does the same, passing the error as cause unless the close
     * was deliberate. The thread is recorded before it starts, so closeHotspotSocketInternal
     * always sees it.
     */
    private fun startHotspotSocketReadLoop(
        runtime: SdkRuntime,
        socket: Socket,
        host: String,
        port: Int
    ) {
        val thread = Thread {
            try {
                val buffer = ByteArray(WIFI_SOCKET_BUFFER_SIZE)
                val input = socket.getInputStream()
                while (true) {
                    val length = input.read(buffer)
                    // A blocking read returns -1 at end of stream; the check also treats 0 as the
                    // end.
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
                    val payload = buffer.copyOf(length)
                    if (runtime.config.enableLog) {
                        Log.d(TAG, "hotspot socket rx len=${payload.size}, hex=${payload.toHexString()}")
                        Log.d(
                            TAG,
                            "socket rx host=$host, port=$port, len=${payload.size}, hex=${payload.toHexPreview()}, ascii=${payload.toAsciiPreview()}"
                        )
                    }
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
        synchronized(this) {
            runtime.hotspotSocketReadThread = thread
        }
        thread.start()
    }

    /**
     * Launches an ACTION_SEND chooser for audio with the URI also set as ClipData, and adds
     * NEW_TASK when the context is not an Activity, which an application context never is.
     * Failures are only logged when logging is enabled.
     */
    private fun launchSystemShare(context: Context, uri: Uri) {
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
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

    /**
     * Skips a null or missing file; builds the FileProvider URI and posts the chooser launch to
     * the main thread. A URI that cannot be built is logged and nothing is shown.
     */
    private fun triggerSystemShareForAudio(appContext: Context, outputFile: File?) {
        if (outputFile == null || !outputFile.exists()) {
            return
        }
        runCatching {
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

    /**
     * Uppercase hex separated by spaces, '(empty)' for no bytes. Example: [0x0A, 0xFF] gives '0A
     * FF'.
     */
    private fun ByteArray.toHexString(): String {
        if (isEmpty()) {
            return "(empty)"
        }
        return joinToString(separator = " ") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
    }

    /**
     * Hex of at most the first 64 bytes; example: 100 bytes give 64 pairs followed by '
     * ...(len=100)'.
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

    /**
     * Bytes 0x20..0x7E are shown as characters and others as '.', limited to the first 64 bytes.
     */
    private fun ByteArray.toAsciiPreview(maxBytes: Int = 64): String {
        if (isEmpty()) {
            return ""
        }
        val count = minOf(size, maxBytes)
        return buildString(count + 16) {
            for (index in 0 until count) {
                val value = this@toAsciiPreview[index].toInt() and 0xFF
                append(if (value in 0x20..0x7E) value.toChar() else '.')
            }
            if (this@toAsciiPreview.size > count) {
                append("...(len=").append(this@toAsciiPreview.size).append(')')
            }
        }
    }

    /**
     * Daemon thread that polls the queue every 200 ms and writes chunks in order, counting
     * bytesWritten; after stopping is set it keeps draining until the queue is empty. A write
     * error escapes the loop and the uncaught handler stores it in writerError, which makes
     * finalizeStreamingCaptureOnStop discard the file. The thread is stored right after start,
     * inside the monitor held by ensureStreamingCapture.
     */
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
            isDaemon = true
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

    /**
     * Sets stopping, waits up to 2 s for the writer, then flushes and closes; bytesWritten then
     * reflects what the writer had written when the wait ended.
     */
    private fun stopStreamingCaptureWriter(capture: PendingStreamingCapture) {
        capture.stopping = true
        capture.writerThread?.let { thread ->
            runCatching {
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

    /**
     * Version value sent as 'version' in the device check request.
     */
    private const val CLOUD_API_VERSION = "1.0"
    private const val CHECK_DEV_PATH_PRODUCTION = "/api/auth/checkDev"
    /**
     * Appended to the uppercase MAC before MD5 to form the device hash stored with the cache.
     */
    private const val CHECK_DEV_SALT = "<check-dev-salt>"
    /**
     * Three days: a cached check older than this, or dated in the future, is not used.
     */
    private const val CHECK_DEV_CACHE_TTL_MILLIS = 3L * 24L * 60L * 60L * 1000L
    /**
     * Business code the cloud API returns for success.
     */
    private const val RESPONSE_CODE_SUCCESS = 1
    private const val DELETE_RECORDING_FILE_COMMAND_TYPE = 0x05

    /**
     * Six colon-separated hex pairs in either case; dashes or bare hex are rejected. Example:
     * 'AA:bb:01:23:45:67' passes.
     */
    private val MAC_ADDRESS_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}\$")

    // Opens the system share sheet for an audio file.
    private fun launchAudioShareChooser(context: Context, uri: Uri) {
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "\u9352\u55d5\u97e9\u8930\u66e2\u7176\u93c2\u56e6\u6b22")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }.onFailure {
            if (runtime?.config?.enableLog == true) {
                val message = it.message
                StringBuilder().append("auto share launch failed: ").append(message)
            }
        }
    }

    // A successful device check is cached per MAC address; within the cache window
    // the network check is skipped.
    private fun verifyDeviceBeforeConnect(runtime: SdkRuntime, macAddress: String) {
        val normalizedMac = macAddress.trim().uppercase(Locale.ROOT)
        // The hash is MD5 of the uppercase MAC plus the salt, and a cache entry counts only when
        // both its MAC and its hash match.
        val devHash = md5Hex(normalizedMac + CHECK_DEV_SALT)
        val nowMillis = System.currentTimeMillis()
        val cache = loadCheckDevCache(runtime.appContext)
        if (cache != null &&
            cache.macAddress.equals(normalizedMac, ignoreCase = true) &&
            cache.devHash.equals(devHash, ignoreCase = true)
        ) {
            val ageMillis = nowMillis - cache.cachedAtMillis
            if (ageMillis in 0L..CHECK_DEV_CACHE_TTL_MILLIS) {
                if (runtime.config.enableLog) {
                    StringBuilder().append("checkDev cache hit, skip network check: mac=").append(normalizedMac)
                }
                return
            }
        }
        val error = runCatching {
            // Getting the token may itself call the server, under authLock.
            val session = ensureAccessToken(runtime, false)
            val params = signedParams(
                runtime.config,
                mapOf("dev_id" to normalizedMac, "version" to CLOUD_API_VERSION),
            )
            val envelope = postApiMultipart(
                runtime.config.apiBaseUrl,
                API_PATH_CHECK_DEV,
                params,
                session.accessToken,
                runtime.config.enableLog,
            )
            if (envelope.code != RESPONSE_CODE_SUCCESS) {
                throw ApiAuthenticationException(
                    envelope.msg ?: "checkDev failed, code=${envelope.code}",
                    envelope.code,
                )
            }
            val data = envelope.data
            // The server must return data.check = true; otherwise the server message or a fixed
            // text is thrown as ApiAuthenticationException.
            if (data == null || !data.optBoolean("check", false)) {
                throw ApiAuthenticationException(
                    envelope.msg ?: "\u8bbe\u5907\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458",
                    envelope.code,
                )
            }
            val serverDevHash = data.optString("dev_id", "")?.trim().orEmpty()
            // The cached hash is the server's dev_id when it returns one, else the local hash;
            // when the server value differs from the local hash, the next call's cache lookup does
            // not match and the server is asked again.
            val cachedHash = if (serverDevHash.isNotEmpty()) serverDevHash else devHash
            saveCheckDevCache(runtime.appContext, CheckDevCache(normalizedMac, cachedHash, nowMillis))
            if (runtime.config.enableLog) {
                StringBuilder().append("checkDev success and cache updated: mac=").append(normalizedMac)
            }
        }.exceptionOrNull() ?: return
        // An IOException anywhere in the check, including the token fetch, becomes an
        // ApiAuthenticationException whose text names any cached check time; other errors are
        // rethrown unchanged.
        if (isNetworkException(error)) {
            throw ApiAuthenticationException(offlineConnectMessage(cache, normalizedMac))
        }
        throw error
    }

    /**
     * Writes a body chunk to the stream opened at the start frame; a missing stream throws
     * IllegalStateException, which the parser turns into a failed download.
     */
    @Throws(IOException::class)
    private fun writeBleDownloadChunk(pending: PendingBleFileDownload, chunk: ByteArray) {
        val outputStream = pending.outputStream
            ?: throw IllegalStateException("ble download output stream not initialized")
        outputStream.write(chunk)
    }

    /**
     * Wi-Fi counterpart of writeBleDownloadChunk with the same failure handling.
     */
    @Throws(IOException::class)
    private fun writeWifiDownloadChunk(pending: PendingWifiFileDownload, chunk: ByteArray) {
        val outputStream = pending.outputStream
            ?: throw IllegalStateException("wifi download output stream not initialized")
        outputStream.write(chunk)
    }

    /**
     * Adds to a linked set, so a listener is kept once and notified in insertion order. With
     * dispatchCurrentState the state read now is posted to the main thread, and this first
     * delivery calls only onStateChanged, not onConnected or onDisconnected.
     */
    @Synchronized
    fun addConnectionStateListener(
        listener: BleConnectionStateListener,
        dispatchCurrentState: Boolean,
    ) {
        val currentRuntime = requireRuntime()
        currentRuntime.connectionStateListeners.add(listener)
        if (dispatchCurrentState) {
            val currentState = currentRuntime.connector.currentState
            mainHandler.post {
                runCatching {
                    listener.onStateChanged(currentState)
                }
            }
        }
    }

    /**
     * Does nothing before initialize. The set belongs to the current runtime, so a re-initialize
     * also starts with no listeners.
     */
    @Synchronized
    fun clearConnectionStateListeners() {
        runtime?.connectionStateListeners?.clear()
    }

    /**
     * Requires initialize; the listener belongs to the current runtime and is dropped on
     * re-initialize.
     */
    @Synchronized
    fun addWifiSocketDataListener(listener: WifiSocketDataListener) {
        requireRuntime().wifiSocketDataListeners.add(listener)
    }

    @Synchronized
    fun clearWifiSocketDataListeners() {
        runtime?.wifiSocketDataListeners?.clear()
    }

    /**
     * Fails pending OTA requests, stops the HTTP server, unbinds the process from the hotspot,
     * closes the device socket and forgets firmware, version, URL and SSID. latestWifiOpenInfo is
     * kept, so a later socket connect can still pass awaitWifiHotspotReady.
     */
    fun cleanupOtaSession() {
        val currentRuntime = requireRuntime()
        val connectivityManager = currentRuntime.appContext.getSystemService(ConnectivityManager::class.java)
        // The clear helpers run while this monitor is held, so their onFailure callbacks run on
        // this thread with the lock held.
        synchronized(this) {
            clearPendingOtaOpenWifi(currentRuntime, IllegalStateException("ota session cleaned"))
            clearPendingOtaStartUpgrade(currentRuntime, IllegalStateException("ota session cleaned"))
        }
        closeOtaHttpServer(currentRuntime)
        if (connectivityManager != null) {
            cleanupOtaNetworkBinding(currentRuntime, connectivityManager)
        }
        closeHotspotSocketInternal(currentRuntime, notifyListeners = true, cause = null)
        synchronized(this) {
            currentRuntime.otaFirmwareFile = null
            currentRuntime.otaTargetVersion = null
            currentRuntime.otaUpgradeUrl = null
            currentRuntime.otaHotspotSsid = null
        }
    }

    /**
     * Connects through the connector without the device check; connectSdk is the checked path.
     */
    fun connect(target: ConnectionTarget) {
        val currentRuntime = requireRuntime()
        if (currentRuntime.config.enableLog) {
            val transport = target.transport
            StringBuilder().append("connect start without auth gate, transport=").append(transport)
        }
        currentRuntime.connector.connect(target)
    }

    /**
     * Validates the MAC format synchronously, throwing IllegalArgumentException, and requires
     * initialize; the check and connect then run on a new thread. The trimmed MAC is used for the
     * connection target with its case kept, while the check uses it uppercased.
     */
    fun connectSdk(macAddress: String, transport: TransportType = TransportType.BLE) {
        val normalizedMac = macAddress.trim()
        if (!MAC_ADDRESS_REGEX.matches(normalizedMac)) {
            throw IllegalArgumentException("Invalid MAC address format: $macAddress")
        }
        val target = ConnectionTarget(transport = transport, macAddress = normalizedMac)
        val currentRuntime = requireRuntime()
        // The device check and connect run off the caller's thread. connect is reached only if the
        // check does not throw, and a failure goes to the registered listener's onError.
        runAsync({ error ->
            if (currentRuntime.config.enableLog) {
                StringBuilder().append("connectSdk failed: ").append(error.message)
            }
            onConnectSdkError(currentRuntime, error)
        }) {
            connectSdkAndVerify(currentRuntime, normalizedMac, target)
        }
    }

    /**
     * Requires initialize; the connector handles the disconnect itself.
     */
    fun disconnect() {
        requireRuntime().connector.disconnect()
    }

    /**
     * Host comes from the argument, else the last Wi-Fi open info, else a fixed default; port from
     * the argument if in 1..65535, else the open info, else 22000. Both are fixed before the
     * background attempt starts, so info arriving later is not used for this call.
     */
    fun connectHotspotSocket(
        host: String?,
        port: Int?,
        timeoutMillis: Long,
        callback: WifiSocketConnectCallback,
    ) {
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val currentRuntime = requireRuntime()
        val hostOverride = host?.trim()?.takeIf { it.isNotEmpty() }
        val latestWifiOpenInfo = synchronized(this) {
            currentRuntime.latestWifiOpenInfo
        }
        val connectHost = hostOverride
            ?: latestWifiOpenInfo?.ip
            ?: "192.168.10.1"
        val connectPort = port?.takeIf { it in 1..65535 }
            ?: latestWifiOpenInfo?.port?.takeIf { it in 1..65535 }
            ?: DEFAULT_WIFI_SOCKET_PORT

        runAsync({ error ->
            connectHotspotSocketFailed(callback, error)
        }) {
            connectHotspotSocketAttempt(
                timeoutMillis = timeoutMillis,
                runtime = currentRuntime,
                host = connectHost,
                port = connectPort,
                callback = callback,
            )
        }
    }

    /**
     * Closes on a worker thread; listeners get onSocketDisconnected if a socket existed, and the
     * callback's onSuccess is posted afterwards even when nothing was open.
     */
    fun closeHotspotSocket(callback: WifiSocketCloseCallback?) {
        val currentRuntime = requireRuntime()
        runAsync({ error ->
            closeHotspotSocketFailed(callback, error)
        }) {
            closeHotspotSocketInternal(currentRuntime, notifyListeners = true, cause = null)
            // onSuccess is posted only after the socket close has finished.
            callback?.let { listener ->
                mainHandler.post {
                    listener.onSuccess()
                }
            }
        }
    }

    /**
     * Validates synchronously and throws IllegalArgumentException for an empty trimmed SSID or
     * password or a non-positive timeout; the rest runs on a worker thread and reports on the main
     * thread. Firmware must be prepared first with prepareOtaFirmware or
     * prepareOtaFirmwareFromUrl.
     */
    fun connectHotspotAndInitCommunication(
        ssid: String,
        password: String,
        socketHost: String = DEFAULT_WIFI_SOCKET_HOST,
        socketPort: Int = DEFAULT_TCP_PORT,
        requireDeviceSocket: Boolean = true,
        httpPort: Int = DEFAULT_OTA_HTTP_PORT,
        timeoutMillis: Long = DEFAULT_OTA_CONNECT_TIMEOUT_MILLIS,
        callback: OtaCommunicationInitCallback,
    ) {
        val hotspotSsid = ssid.trim()
        val hotspotPassword = password.trim()
        if (hotspotSsid.isEmpty()) {
            throw IllegalArgumentException("ssid must not be empty.")
        }
        if (hotspotPassword.isEmpty()) {
            throw IllegalArgumentException("password must not be empty.")
        }
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }

        val currentRuntime = requireRuntime()
        runAsync({ error ->
            connectHotspotFailed(callback, error)
        }) {
            connectHotspotAndInitCommunicationBody(
                runtime = currentRuntime,
                ssid = hotspotSsid,
                password = hotspotPassword,
                timeoutMillis = timeoutMillis,
                connectSocket = requireDeviceSocket,
                socketHost = socketHost,
                socketPort = socketPort,
                httpPort = httpPort,
                callback = callback,
            )
        }
    }

    /**
     * disableHotspot also asks the device to turn its Wi-Fi off and waits for the ACK; a refused
     * or missing ACK is reported through onFailure.
     */
    fun closeOtaHotspotAndSocket(
        disableHotspot: Boolean,
        timeoutMillis: Long,
        callback: OtaCommunicationCloseCallback,
    ) {
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val currentRuntime = requireRuntime()
        runAsync({ error ->
            closeOtaHotspotFailed(callback, error)
        }) {
            closeOtaHotspotAndSocketBody(
                runtime = currentRuntime,
                runWifiCloseCheck = disableHotspot,
                timeoutMillis = timeoutMillis,
                callback = callback,
            )
        }
    }

    /**
     * Sends the CONTINUE action through controlRecording.
     */
    fun continueRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        controlRecording(RecordControlAction.CONTINUE, timeoutMillis, callback)
    }

    /**
     * Replaces any pending Wi-Fi control, posts a timeout that fails with a plain
     * IllegalStateException, and sends F3 01 or F3 00. The reply is matched in
     * handleWifiControlResponse, where INFO frames are gathered and the ACK completes the request.
     */
    fun controlWifi(enable: Boolean, timeoutMillis: Long, callback: WifiControlCallback) {
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val currentRuntime = requireRuntime()
        clearPendingWifiControl(
            currentRuntime,
            IllegalStateException("A previous controlWifi call was replaced by a new one."),
        )
        val timeoutRunnable = Runnable {
            val pending = synchronized(this) { currentRuntime.pendingWifiControl }
            if (pending?.callback === callback) {
                clearPendingWifiControl(
                    currentRuntime,
                    IllegalStateException("controlWifi timed out after ${timeoutMillis}ms."),
                )
            }
        }
        synchronized(this) {
            currentRuntime.pendingWifiControl = PendingWifiControl(enable, callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        // 0xF3 is the Wi-Fi control opcode, followed by 1 (on) or 0 (off).
        val payload = byteArrayOf(CMD_WIFI_CONTROL.toByte(), (if (enable) 1 else 0).toByte())
        val payloadHex = toHexString(payload)
        StringBuilder().append("controlWifi tx -> enable=").append(enable)
            .append(", payload=").append(payloadHex)
            .append(", len=").append(payload.size)
        runCatching {
            currentRuntime.connector.sendCommand(
                RecordingCommand("control_wifi", "control-wifi-${System.currentTimeMillis()}", payload),
            )
        }.onFailure {
            clearPendingWifiControl(currentRuntime, it)
        }
    }

    /**
     * The name is trimmed and must be 1..255 UTF-8 bytes because its length travels in one byte.
     * Example: 'a.wav' sends 05 05 61 2E 77 61 76.
     */
    fun deleteRecordingFile(fileName: String, timeoutMillis: Long, callback: DeleteRecordingFileCallback) {
        val trimmedFileName = fileName.trim()
        if (trimmedFileName.isEmpty()) {
            throw IllegalArgumentException("fileName must not be empty.")
        }
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val fileNameBytes = trimmedFileName.toByteArray(StandardCharsets.UTF_8)
        if (fileNameBytes.size !in 1..255) {
            throw IllegalArgumentException("fileName UTF-8 byte length must be in range 1..255.")
        }
        val currentRuntime = requireRuntime()
        clearPendingDeleteRecordingFile(
            currentRuntime,
            IllegalStateException("A previous deleteRecordingFile call was replaced by a new one."),
        )
        val timeoutRunnable = Runnable {
            val pending = synchronized(this) { currentRuntime.pendingDeleteRecordingFile }
            if (pending?.callback === callback) {
                clearPendingDeleteRecordingFile(
                    currentRuntime,
                    IllegalStateException("deleteRecordingFile timed out after ${timeoutMillis}ms."),
                )
            }
        }
        synchronized(this) {
            currentRuntime.pendingDeleteRecordingFile =
                PendingDeleteRecordingFile(trimmedFileName, callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        // Command type, file name length, then the UTF-8 file name.
        val payload = byteArrayOf(DELETE_RECORDING_FILE_COMMAND_TYPE.toByte(), fileNameBytes.size.toByte()) +
            fileNameBytes
        runCatching {
            currentRuntime.connector.sendCommand(
                RecordingCommand(
                    "delete_recording_file",
                    "delete-recording-file-${System.currentTimeMillis()}",
                    payload,
                ),
            )
        }.onFailure {
            clearPendingDeleteRecordingFile(currentRuntime, it)
        }
    }

    /**
     * Validates, replaces any earlier BLE download, posts the timeout and sends 04, name length
     * and name from a worker thread. A send failure fails the pending download only if it is still
     * for the same file name.
     */
    fun downloadRecordingFileByBle(
        fileName: String,
        startOffset: Long,
        timeoutMillis: Long,
        callback: BleFileDownloadCallback,
    ) {
        val trimmedFileName = fileName.trim()
        if (trimmedFileName.isEmpty()) {
            throw IllegalArgumentException("fileName must not be empty.")
        }
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val fileNameBytes = trimmedFileName.toByteArray(StandardCharsets.UTF_8)
        if (fileNameBytes.size !in 1..255) {
            throw IllegalArgumentException("fileName UTF-8 byte length must be in range 1..255.")
        }
        val currentRuntime = requireRuntime()
        clearPendingBleFileDownload(
            currentRuntime,
            IllegalStateException("A previous BLE file download was replaced by a new one."),
        )
        val timeoutRunnable = Runnable {
            val pending = synchronized(this) { currentRuntime.pendingBleFileDownload }
            if (pending?.callback === callback) {
                clearPendingBleFileDownload(
                    currentRuntime,
                    IllegalStateException("BLE file download timed out after ${timeoutMillis}ms."),
                )
            }
        }
        synchronized(this) {
            currentRuntime.pendingBleFileDownload =
                PendingBleFileDownload(trimmedFileName, callback, timeoutRunnable, timeoutMillis)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        val command = buildBleFileDownloadCommand(fileNameBytes)
        runAsync({ error ->
            val pending = synchronized(this) { currentRuntime.pendingBleFileDownload }
            if (pending?.fileName == trimmedFileName) {
                clearPendingBleFileDownload(currentRuntime, error)
            }
        }) {
            sendBleDownloadCommand(currentRuntime, command, trimmedFileName, startOffset)
        }
    }

    /**
     * Synchronized on this object, like release and the listener methods. A previous runtime has
     * its pending requests failed, OTA server, network binding and socket closed and its connector
     * released before the new runtime is built. If that cleanup throws, the previous runtime stays
     * installed. Errors come back in SdkInitializeResult instead of being thrown.
     */
    @Synchronized
    fun initialize(
        context: Context,
        config: RecordingCardConfig,
        connector: RecordingCardConnector
    ): SdkInitializeResult {
        val reInitialized = runtime != null
        return runCatching {
            runtime?.let { previous ->
                clearPendingRecordStateQuery(
                    previous,
                    IllegalStateException("SDK re-initialized, pending query is cancelled.")
                )
                clearPendingRecordControl(
                    previous,
                    IllegalStateException("SDK re-initialized, pending record control is cancelled.")
                )
                clearPendingRecordingFileListQuery(
                    previous,
                    IllegalStateException("SDK re-initialized, pending recording file list query is cancelled.")
                )
                clearPendingDeleteRecordingFile(
                    previous,
                    IllegalStateException("SDK re-initialized, pending delete recording file is cancelled.")
                )
                clearPendingBatteryLevelQuery(
                    previous,
                    IllegalStateException("SDK re-initialized, pending battery level query is cancelled.")
                )
                clearPendingDeviceVersionQuery(
                    previous,
                    IllegalStateException("SDK re-initialized, pending device version query is cancelled.")
                )
                clearPendingNoiseReductionMode(
                    previous,
                    IllegalStateException("SDK re-initialized, pending noise reduction call is cancelled.")
                )
                clearPendingRecordingGain(
                    previous,
                    IllegalStateException("SDK re-initialized, pending recording gain call is cancelled.")
                )
                clearPendingUdiskMode(
                    previous,
                    IllegalStateException("SDK re-initialized, pending U-disk mode call is cancelled.")
                )
                clearPendingSyncTime(
                    previous,
                    IllegalStateException("SDK re-initialized, pending sync time call is cancelled.")
                )
                clearPendingDiskUsageQuery(
                    previous,
                    IllegalStateException("SDK re-initialized, pending disk usage query is cancelled.")
                )
                clearPendingRecordingModeSwitch(
                    previous,
                    IllegalStateException("SDK re-initialized, pending recording mode switch is cancelled.")
                )
                clearPendingRecordingModeQuery(
                    previous,
                    IllegalStateException("SDK re-initialized, pending recording mode query is cancelled.")
                )
                clearPendingWifiControl(
                    previous,
                    IllegalStateException("SDK re-initialized, pending wifi control is cancelled.")
                )
                clearPendingWifiFileDownload(
                    previous,
                    IllegalStateException("SDK re-initialized, pending wifi file download is cancelled.")
                )
                clearPendingBleFileDownload(
                    previous,
                    IllegalStateException("SDK re-initialized, pending ble file download is cancelled.")
                )
                clearPendingOtaOpenWifi(
                    previous,
                    IllegalStateException("SDK re-initialized, pending ota open-wifi is cancelled.")
                )
                clearPendingOtaStartUpgrade(
                    previous,
                    IllegalStateException("SDK re-initialized, pending ota start-upgrade is cancelled.")
                )
                closeOtaHttpServer(previous)
                previous.appContext.getSystemService(ConnectivityManager::class.java)?.let { cm ->
                    cleanupOtaNetworkBinding(previous, cm)
                }
                closeHotspotSocketInternal(previous, true, null)
                previous.connector.release()
            }
            val newRuntime = SdkRuntime(
                appContext = context.applicationContext,
                config = config,
                connector = connector
            )
            // The internal listener is created with the new runtime before that runtime is
            // published and handed to the connector.
            newRuntime.internalListener = InternalRecordingCardListener(newRuntime)
            // runtime is published before connector.initialize, so if that or setListener throws,
            // the failure path below releases the connector and clears runtime again.
            runtime = newRuntime
            connector.initialize(context.applicationContext, config)
            connector.setListener(newRuntime.internalListener)
            SdkInitializeResult(
                success = true,
                message = if (reInitialized) "sdk re-initialized" else "sdk initialized",
                reinitialized = reInitialized
            )
        }.getOrElse { error ->
            val current = runtime
            if (current?.connector === connector) {
                runCatching { connector.release() }
                runtime = null
            }
            SdkInitializeResult(
                success = false,
                message = error.message ?: "sdk initialize failed",
                reinitialized = reInitialized,
                throwable = error
            )
        }
    }

    /**
     * Reads the volatile field without locking.
     */
    fun isInitialized(): Boolean = runtime != null

    /**
     * Throws RecordingCardSdkNotInitializedException before initialize.
     */
    val currentState: ConnectionState get() = requireRuntime().connector.currentState

    fun getConfig(): RecordingCardConfig = requireRuntime().config

    /**
     * Synchronous: checks that the file exists, is not empty and, for a positive expectedBytes,
     * matches its length. Every failure, including not being initialized, goes to onFailure on
     * this thread instead of throwing. The file is used in place, and the stored upgrade URL is
     * cleared.
     */
    fun prepareOtaFirmware(
        file: File,
        targetVersion: String,
        expectedBytes: Long?,
        callback: OtaFirmwarePrepareCallback
    ) {
        try {
            val runtime = requireRuntime()
            require(file.exists() && file.isFile) {
                "firmware file not exists: ${file.absolutePath}"
            }
            require(file.length() > 0L) {
                "firmware file is empty: ${file.absolutePath}"
            }
            if (expectedBytes != null && expectedBytes > 0L) {
                check(file.length() == expectedBytes) {
                    "firmware size mismatch expected=$expectedBytes actual=${file.length()}"
                }
            }
            synchronized(this) {
                runtime.otaFirmwareFile = file
                runtime.otaTargetVersion = targetVersion.trim()
                runtime.otaUpgradeUrl = null
            }
            callback.onSuccess(
                OtaFirmwarePrepareResult(
                    file = file,
                    fileName = file.name,
                    targetVersion = targetVersion.trim(),
                    totalBytes = file.length()
                )
            )
        } catch (error: Throwable) {
            callback.onFailure(error)
        }
    }

    /**
     * Argument checks throw; the download runs on a worker thread. Failures inside the task reach
     * onFailure on that worker thread, while success is posted to the main thread.
     */
    fun prepareOtaFirmwareFromUrl(
        fileUrl: String,
        fileName: String,
        targetVersion: String,
        expectedBytes: Long?,
        timeoutMillis: Long,
        callback: OtaFirmwarePrepareCallback
    ) {
        val normalizedFileUrl = fileUrl.trim()
        val normalizedFileName = fileName.trim()
        require(normalizedFileUrl.isNotEmpty()) { "fileUrl must not be empty." }
        require(normalizedFileName.isNotEmpty()) { "fileName must not be empty." }
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        runAsync(onFailure = callback::onFailure) {
            try {
                prepareOtaFirmwareFromUrlTask(
                    runtime = runtime,
                    fileName = normalizedFileName,
                    url = normalizedFileUrl,
                    timeoutMillis = timeoutMillis,
                    expectedBytes = expectedBytes,
                    targetVersion = targetVersion,
                    callback = callback
                )
            } catch (error: Throwable) {
                prepareOtaFirmwareFromUrlFailure(callback, error)
            }
        }
    }

    /**
     * The command goes through the connector as 04 00 00 00 00, name length, name, while the file
     * bytes are expected on the hotspot socket and parsed on its read thread, so the socket must
     * already be connected for data to arrive.
     */
    fun downloadRecordingFileByWifi(
        fileName: String,
        timeoutMillis: Long,
        callback: WifiFileDownloadCallback
    ) {
        val normalizedFileName = fileName.trim()
        require(normalizedFileName.isNotEmpty()) { "fileName must not be empty." }
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }

        val fileNameBytes = normalizedFileName.toByteArray(StandardCharsets.UTF_8)
        require(fileNameBytes.size in 1..255) {
            "fileName UTF-8 byte length must be in range 1..255."
        }

        val runtime = requireRuntime()
        clearPendingWifiFileDownload(
            runtime = runtime,
            error = IllegalStateException("A previous wifi file download was replaced by a new one.")
        )
        // Compares the callback, not the runtime, so a timeout left from a replaced download does
        // nothing.
        val timeoutTask = Runnable {
            // Only time out the download this task was scheduled for.
            val isCurrent = synchronized(this) {
                runtime.pendingWifiFileDownload?.callback === callback
            }
            if (isCurrent) {
                clearPendingWifiFileDownload(
                    runtime,
                    IllegalStateException("Download file by wifi timeout after ${timeoutMillis}ms.")
                )
            }
        }
        synchronized(this) {
            runtime.pendingWifiFileDownload = PendingWifiFileDownload(
                fileName = normalizedFileName,
                callback = callback,
                timeoutRunnable = timeoutTask,
                timeoutMillis = timeoutMillis
            )
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)

        val payload = buildWifiFileDownloadCommand(fileNameBytes)
        runAsync(
            onFailure = { throwable ->
                clearPendingWifiFileDownload(runtime, throwable)
            }
        ) {
            runCatching {
                runtime.connector.sendCommand(
                    RecordingCommand(
                        "download_recording_file_wifi",
                        "download-recording-file-wifi-${System.currentTimeMillis()}",
                        payload
                    )
                )
            }.onFailure { throwable ->
                clearPendingWifiFileDownload(runtime, throwable)
            }
        }
    }

    /**
     * Snapshot taken under the monitor; firmwareBytes is read from the file now, so it is 0 if the
     * file was deleted.
     */
    val otaSessionState: OtaSessionState get() {
        val runtime = requireRuntime()
        return synchronized(this) {
            OtaSessionState(
                firmwareFileName = runtime.otaFirmwareFile?.name,
                firmwareBytes = runtime.otaFirmwareFile?.length() ?: 0L,
                targetVersion = runtime.otaTargetVersion,
                hotspotSsid = runtime.otaHotspotSsid,
                hotspotIp = runtime.latestWifiOpenInfo?.ip,
                hotspotPort = runtime.latestWifiOpenInfo?.port,
                otaUrl = runtime.otaUpgradeUrl,
                socketConnected = runtime.hotspotSocket?.let { socket ->
                    socket.isConnected && !socket.isClosed
                } ?: false
            )
        }
    }

    /**
     * Sends the PAUSE action; any streaming capture keeps running.
     */
    fun pauseRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        controlRecording(RecordControlAction.PAUSE, timeoutMillis, callback)
    }

    /**
     * Sends the single byte E1; the timeout fails with a plain IllegalStateException through
     * clearPendingBatteryLevelQuery.
     */
    fun queryBatteryLevel(timeoutMillis: Long, callback: BatteryLevelQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingBatteryLevelQuery(
            runtime,
            IllegalStateException("A previous queryBatteryLevel call was replaced by a new one.")
        )
        val timeoutTask = Runnable {
            val isCurrent = synchronized(this) {
                runtime.pendingBatteryLevelQuery?.callback === callback
            }
            if (isCurrent) {
                clearPendingBatteryLevelQuery(
                    runtime,
                    IllegalStateException("queryBatteryLevel timeout after ${timeoutMillis}ms.")
                )
            }
        }
        synchronized(this) {
            runtime.pendingBatteryLevelQuery = PendingBatteryLevelQuery(callback, timeoutTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_battery_level",
                    "query-battery-level-${System.currentTimeMillis()}",
                    byteArrayOf(BATTERY_LEVEL_COMMAND_CODE.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingBatteryLevelQuery(runtime, throwable)
        }
    }

    /**
     * Sends the single byte E3; verifyOtaUpgrade uses this query and so shares its slot.
     */
    fun queryDeviceVersion(timeoutMillis: Long, callback: DeviceVersionQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingDeviceVersionQuery(
            runtime,
            IllegalStateException("A previous queryDeviceVersion call was replaced by a new one.")
        )
        val timeoutTask = Runnable {
            val isCurrent = synchronized(this) {
                runtime.pendingDeviceVersionQuery?.callback === callback
            }
            if (isCurrent) {
                clearPendingDeviceVersionQuery(
                    runtime,
                    IllegalStateException("queryDeviceVersion timeout after ${timeoutMillis}ms.")
                )
            }
        }
        synchronized(this) {
            runtime.pendingDeviceVersionQuery = PendingDeviceVersionQuery(callback, timeoutTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_device_version",
                    "query-device-version-${System.currentTimeMillis()}",
                    byteArrayOf(DEVICE_VERSION_COMMAND_CODE.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingDeviceVersionQuery(runtime, throwable)
        }
    }

    /**
     * Sends the single byte E8; the reply is decoded by parseDiskUsageResponse.
     */
    fun queryDiskUsage(timeoutMillis: Long, callback: DiskUsageQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingDiskUsageQuery(
            runtime,
            IllegalStateException("A previous queryDiskUsage call was replaced by a new one.")
        )
        val timeoutTask = Runnable {
            val isCurrent = synchronized(this) {
                runtime.pendingDiskUsageQuery?.callback === callback
            }
            if (isCurrent) {
                clearPendingDiskUsageQuery(
                    runtime,
                    IllegalStateException("queryDiskUsage timeout after ${timeoutMillis}ms.")
                )
            }
        }
        synchronized(this) {
            runtime.pendingDiskUsageQuery = PendingDiskUsageQuery(callback, timeoutTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_disk_usage",
                    "query-disk-usage-${System.currentTimeMillis()}",
                    byteArrayOf(DISK_USAGE_COMMAND_CODE.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingDiskUsageQuery(runtime, throwable)
        }
    }

    fun queryNoiseReductionMode(timeoutMillis: Long, callback: NoiseReductionModeCallback) {
        requestNoiseReductionMode(null, timeoutMillis, callback)
    }

    /**
     * Sends a single 00 byte; the reply is recognised by a leading 00.
     */
    fun queryRecordState(timeoutMillis: Long, callback: RecordStateQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingRecordStateQuery(
            runtime,
            IllegalStateException("A previous queryRecordState call was replaced by a new one.")
        )
        val timeoutTask = Runnable {
            val isCurrent = synchronized(this) {
                runtime.pendingRecordStateQuery?.callback === callback
            }
            if (isCurrent) {
                clearPendingRecordStateQuery(
                    runtime,
                    IllegalStateException("queryRecordState timeout after ${timeoutMillis}ms.")
                )
            }
        }
        synchronized(this) {
            runtime.pendingRecordStateQuery = PendingRecordStateQuery(callback, timeoutTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_record_state",
                    "query-record-state-${System.currentTimeMillis()}",
                    byteArrayOf(0)
                )
            )
        }.onFailure { throwable ->
            clearPendingRecordStateQuery(runtime, throwable)
        }
    }

    /**
     * The finish task is the settle runnable: it is posted only after a frame parses and pushed
     * back on each frame. A device with no files answers 03 00, which still completes through the
     * settle, while no reply at all ends in the timeout.
     */
    fun queryRecordingFileList(timeoutMillis: Long, callback: RecordingFileListCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingRecordingFileListQuery(
            runtime,
            IllegalStateException("A previous queryRecordingFileList call was replaced by a new one.")
        )
        // Delivers the collected file list once the device stops sending entries.
        val finishTask = Runnable {
            val pending = synchronized(this) {
                runtime.pendingRecordingFileListQuery?.takeIf { it.callback === callback }
                    ?.also { runtime.pendingRecordingFileListQuery = null }
            } ?: return@Runnable
            mainHandler.removeCallbacks(pending.timeoutRunnable)
            // The lists are copied so the caller does not share arrays with the pending record.
            callback.onSuccess(RecordingFileListResult(pending.files.toList(), pending.rawPayloads.map { it.copyOf() }, pending.latestSourceMessage))
        }
        val timeoutTask = Runnable {
            val isCurrent = synchronized(this) {
                runtime.pendingRecordingFileListQuery?.callback === callback
            }
            if (isCurrent) {
                clearPendingRecordingFileListQuery(
                    runtime,
                    IllegalStateException("queryRecordingFileList timeout after ${timeoutMillis}ms.")
                )
            }
        }
        synchronized(this) {
            runtime.pendingRecordingFileListQuery = PendingRecordingFileListQuery(callback, timeoutTask, finishTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_recording_file_list",
                    "query-recording-file-list-${System.currentTimeMillis()}",
                    byteArrayOf(RECORDING_FILE_LIST_COMMAND_CODE.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingRecordingFileListQuery(runtime, throwable)
        }
    }

    fun queryRecordingGain(timeoutMillis: Long, callback: RecordingGainCallback) {
        requestRecordingGain(null, timeoutMillis, callback)
    }

    /**
     * code is 0 and msg null when absent or blank; raw keeps the full body for logs.
     */
    data class ApiEnvelope(
        val code: Int,
        val msg: String?,
        val data: JSONObject?,
        val raw: String
    )

    /**
     * Sends the single byte 0E; a successful reply also updates lastRecordingMode.
     */
    fun queryRecordingMode(timeoutMillis: Long, callback: RecordingModeQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        clearPendingRecordingModeQuery(
            runtime,
            IllegalStateException("A previous queryRecordingMode call was replaced by a new one.")
        )

        val timeoutRunnable = Runnable {
            onRecordingModeQueryTimeout(callback, timeoutMillis, runtime)
        }

        synchronized(this) {
            runtime.pendingRecordingModeQuery = PendingRecordingModeQuery(callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        val sendResult = runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_recording_mode",
                    "query-recording-mode-${System.currentTimeMillis()}",
                    byteArrayOf(RECORDING_MODE_QUERY_COMMAND_CODE.toByte())
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingRecordingModeQuery(runtime, error)
        }
    }

    fun queryUdiskMode(timeoutMillis: Long, callback: UdiskModeCallback) {
        requestUdiskMode(null, timeoutMillis, callback)
    }

    /**
     * Replaces the error listener on the current runtime, and null removes it; a re-initialize
     * starts with no listener.
     */
    fun updateListener(listener: RecordingCardListener?) {
        requireRuntime().listener = listener
    }

    /**
     * Does nothing before initialize.
     */
    @Synchronized
    fun removeConnectionStateListener(listener: BleConnectionStateListener) {
        runtime?.connectionStateListeners?.remove(listener)
    }

    @Synchronized
    fun removeWifiSocketDataListener(listener: WifiSocketDataListener) {
        runtime?.wifiSocketDataListeners?.remove(listener)
    }

    /**
     * Fails pending requests, tears down OTA and socket resources, aborts and deletes any
     * streaming capture and releases the connector; runtime is cleared even when nothing was
     * initialized. Cleared slots also lose their queued timeouts.
     */
    @Synchronized
    fun release() {
        val current = runtime
        if (current != null) {
            clearPendingRecordStateQuery(
                current,
                IllegalStateException("SDK released, pending query is cancelled.")
            )
            clearPendingRecordControl(
                current,
                IllegalStateException("SDK released, pending record control is cancelled.")
            )
            clearPendingRecordingFileListQuery(
                current,
                IllegalStateException("SDK released, pending recording file list query is cancelled.")
            )
            clearPendingDeleteRecordingFile(
                current,
                IllegalStateException("SDK released, pending delete recording file is cancelled.")
            )
            clearPendingBatteryLevelQuery(
                current,
                IllegalStateException("SDK released, pending battery level query is cancelled.")
            )
            clearPendingDeviceVersionQuery(
                current,
                IllegalStateException("SDK released, pending device version query is cancelled.")
            )
            clearPendingNoiseReductionMode(
                current,
                IllegalStateException("SDK released, pending noise reduction call is cancelled.")
            )
            clearPendingRecordingGain(
                current,
                IllegalStateException("SDK released, pending recording gain call is cancelled.")
            )
            clearPendingUdiskMode(
                current,
                IllegalStateException("SDK released, pending U-disk mode call is cancelled.")
            )
            clearPendingSyncTime(
                current,
                IllegalStateException("SDK released, pending sync time call is cancelled.")
            )
            clearPendingDiskUsageQuery(
                current,
                IllegalStateException("SDK released, pending disk usage query is cancelled.")
            )
            clearPendingRecordingModeSwitch(
                current,
                IllegalStateException("SDK released, pending recording mode switch is cancelled.")
            )
            clearPendingRecordingModeQuery(
                current,
                IllegalStateException("SDK released, pending recording mode query is cancelled.")
            )
            clearPendingWifiControl(
                current,
                IllegalStateException("SDK released, pending wifi control is cancelled.")
            )
            clearPendingWifiFileDownload(
                current,
                IllegalStateException("SDK released, pending wifi file download is cancelled.")
            )
            clearPendingBleFileDownload(
                current,
                IllegalStateException("SDK released, pending ble file download is cancelled.")
            )
            clearPendingOtaOpenWifi(
                current,
                IllegalStateException("SDK released, pending ota open-wifi is cancelled.")
            )
            clearPendingOtaStartUpgrade(
                current,
                IllegalStateException("SDK released, pending ota start-upgrade is cancelled.")
            )
            closeOtaHttpServer(current)
            val connectivityManager = current.appContext.getSystemService(ConnectivityManager::class.java)
            if (connectivityManager != null) {
                cleanupOtaNetworkBinding(current, connectivityManager)
            }
            abortStreamingCapture(current, "sdk release")
            closeHotspotSocketInternal(
                runtime = current,
                notifyListeners = true,
                cause = null
            )
            current.connector.release()
        }
        runtime = null
    }

    /**
     * Sends E6 alone; the device answers with SSID and password, parsed by parseOtaHotspotInfo.
     */
    fun requestOtaHotspotInfo(timeoutMillis: Long = 30_000L, callback: OtaHotspotInfoCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        clearPendingOtaOpenWifi(
            runtime,
            IllegalStateException("A previous requestOtaHotspotInfo call was replaced by a new one.")
        )

        val timeoutRunnable = Runnable {
            onOtaHotspotInfoTimeout(callback, timeoutMillis, runtime)
        }

        synchronized(this) {
            runtime.pendingOtaOpenWifi = PendingOtaOpenWifi(callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        val sendResult = runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "ota_open_wifi",
                    "ota-open-wifi-${System.currentTimeMillis()}",
                    byteArrayOf(OTA_OPEN_WIFI_COMMAND_CODE.toByte())
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingOtaOpenWifi(runtime, error)
        }
    }

    /**
     * Reports step 'E6' and requests hotspot info; the later steps are driven by the callback
     * built from callback and verifyDelayMillis.
     */
    fun runOtaUpgradeFlow(
        verifyDelayMillis: Long,
        callback: OtaFlowCallback
    ) {
        callback.onStep("E6", "request hotspot info")
        requestOtaHotspotInfo(
            callback = OtaHotspotInfoResultCallback(callback, verifyDelayMillis)
        )
    }

    fun sendOtaUpgradeCommand(url: String? = null, timeoutMillis: Long = DEFAULT_OTA_E7_TIMEOUT_MILLIS, callback: OtaUpgradeStartCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        val explicitUrl = url?.trim()?.takeIf { it.isNotBlank() }
        val upgradeUrl = explicitUrl ?: synchronized(this) { runtime.otaUpgradeUrl } ?: throw IllegalStateException(
            "ota url is empty, call connectHotspotAndInitCommunication first"
        )

        clearPendingOtaStartUpgrade(
            runtime,
            IllegalStateException("A previous sendOtaUpgradeCommand call was replaced by a new one.")
        )

        val timeoutRunnable = Runnable {
            sendOtaUpgradeCommandTimeout(callback, timeoutMillis, runtime)
        }

        synchronized(this) {
            runtime.pendingOtaStartUpgrade = PendingOtaStartUpgrade(callback, timeoutRunnable, upgradeUrl)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        // The URL is encoded twice, once for the size and once for the copy, and both give the
        // same bytes.
        val payload = ByteArray(1 + upgradeUrl.toByteArray(StandardCharsets.UTF_8).size).also { data ->
            data[0] = OTA_START_UPGRADE_COMMAND_CODE.toByte()
            upgradeUrl.toByteArray(StandardCharsets.UTF_8).copyInto(data, 1)
        }
        val sendResult = runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "ota_start_upgrade",
                    "ota-start-upgrade-${System.currentTimeMillis()}",
                    payload
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingOtaStartUpgrade(runtime, error)
        }
    }

    /**
     * The version comes from the argument, else from the prepared target version; with neither,
     * onFailure is called at once on this thread. Otherwise queryDeviceVersion runs with the given
     * timeout and a callback built from that version.
     */
    fun verifyOtaUpgrade(
        targetVersion: String? = null,
        timeoutMillis: Long = DEFAULT_OTA_VERIFY_TIMEOUT_MILLIS,
        callback: OtaUpgradeVerifyCallback
    ) {
        val runtime = requireRuntime()
        val version = targetVersion?.trim()?.takeIf { it.isNotEmpty() } ?: synchronized(this) {
            runtime.otaTargetVersion
        }
        if (version.isNullOrEmpty()) {
            callback.onFailure(IllegalStateException("targetVersion is empty"))
            return
        }

        queryDeviceVersion(timeoutMillis, VersionQueryCallback(callback, version))
    }

    /**
     * Sends without tracking any reply or timeout.
     */
    fun sendCommand(command: RecordingCommand) {
        requireRuntime().connector.sendCommand(command)
    }

    /**
     * Sends E5 followed by year minus 2000, month, day, hour, minute and second from the phone's
     * local time at the moment of the call.
     */
    fun syncDeviceTime(timeoutMillis: Long, callback: SyncTimeCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        clearPendingSyncTime(
            runtime,
            IllegalStateException("A previous syncDeviceTime call was replaced by a new one.")
        )

        val timeoutRunnable = Runnable {
            syncDeviceTimeTimeout(callback, timeoutMillis, runtime)
        }

        synchronized(this) {
            runtime.pendingSyncTime = PendingSyncTime(callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        val payload = ByteArray(7)
        val calendar = java.util.Calendar.getInstance()
        payload[0] = SYNC_TIME_COMMAND_CODE.toByte()
        // Year is sent as an offset from 2000.
        payload[1] = (calendar.get(java.util.Calendar.YEAR) - 2000).coerceIn(0, 0xFF).toByte()
        // Calendar.MONTH counts from 0, so 1 is added to send months as 1..12.
        payload[2] = (calendar.get(java.util.Calendar.MONTH) + 1).toByte()
        payload[3] = calendar.get(java.util.Calendar.DAY_OF_MONTH).toByte()
        payload[4] = calendar.get(java.util.Calendar.HOUR_OF_DAY).toByte()
        payload[5] = calendar.get(java.util.Calendar.MINUTE).toByte()
        payload[6] = calendar.get(java.util.Calendar.SECOND).toByte()

        val sendResult = runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "sync_device_time",
                    "sync-device-time-${System.currentTimeMillis()}",
                    payload
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingSyncTime(runtime, error)
        }
    }

    /**
     * Same as continueRecording, so START is never sent by this method.
     */
    fun startRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        continueRecording(timeoutMillis, callback)
    }

    /**
     * position is sent as two big-endian bytes, hence the 0..65535 check.
     */
    fun startNewRecording(position: Int, timeoutMillis: Long, callback: RecordControlCallback) {
        require(position in 0..0xFFFF) { "position must be in range 0..65535." }
        controlRecording(RecordControlAction.START_NEW, timeoutMillis, callback, position)
    }

    /**
     * Waits at least 20 s whatever timeout is passed; a successful reply finalizes any streaming
     * capture.
     */
    fun stopRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        controlRecording(RecordControlAction.STOP, timeoutMillis, callback)
    }

    /**
     * Sends 0C 01 or 0C 00.
     */
    fun setNoiseReductionMode(enabled: Boolean, timeoutMillis: Long, callback: NoiseReductionModeCallback) {
        requestNoiseReductionMode(enabled, timeoutMillis, callback)
    }

    /**
     * Accepts 0..63 only; see requestRecordingGain.
     */
    fun setRecordingGain(gain: Int, timeoutMillis: Long, callback: RecordingGainCallback) {
        requestRecordingGain(gain, timeoutMillis, callback)
    }

    /**
     * Sends E4 01 or E4 00.
     */
    fun setUdiskMode(enabled: Boolean, timeoutMillis: Long, callback: UdiskModeCallback) {
        requestUdiskMode(enabled, timeoutMillis, callback)
    }

    /**
     * Sends 0D and the mode's protocol value; a successful reply updates lastRecordingMode.
     */
    fun switchRecordingMode(mode: RecordingMode, timeoutMillis: Long, callback: RecordingModeSwitchCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        clearPendingRecordingModeSwitch(
            runtime,
            IllegalStateException("A previous switchRecordingMode call was replaced by a new one.")
        )

        val timeoutRunnable = Runnable {
            switchRecordingModeTimeout(callback, timeoutMillis, runtime)
        }

        synchronized(this) {
            runtime.pendingRecordingModeSwitch = PendingRecordingModeSwitch(mode, callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        val sendResult = runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "switch_recording_mode",
                    "switch-recording-mode-${System.currentTimeMillis()}",
                    byteArrayOf(RECORDING_MODE_SWITCH_COMMAND_CODE.toByte(), mode.protocolValue.toByte())
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingRecordingModeSwitch(runtime, error)
        }
    }

    /**
     * On hotspot info it reports step D6 and connects the socket to the returned host and port
     * within 30 s; a failure reports step E6 with the current session snapshot.
     */
    private class RunOtaUpgradeFlowCallback(
        private val callback: OtaFlowCallback,
        private val verifyDelayMillis: Long
    ) : OtaHotspotInfoCallback {
        override fun onSuccess(result: OtaHotspotInfoResult) {
            callback.onStep("D6", "hotspot socket init")
            connectHotspotSocket(
                host = result.ip,
                port = result.port,
                timeoutMillis = 30_000L,
                callback = RunOtaUpgradeFlowSocketReadyCallback(callback)
            )
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure("E6", error, otaSessionState)
        }
    }

    /**
     * Once the socket is up it reports E6 and sends the upgrade command with a 30 s timeout; a
     * socket failure reports step D6.
     */
    private class RunOtaUpgradeFlowSocketReadyCallback(
        private val callback: OtaFlowCallback
    ) : WifiSocketConnectCallback {
        override fun onSuccess(host: String, port: Int) {
            callback.onStep("E6", "start ota upgrade command")
            // No URL is passed, so the URL stored on the runtime is used. If none is stored, the
            // call throws inside onSuccess instead of reaching callback.onFailure.
            sendOtaUpgradeCommand(
                timeoutMillis = 30_000L,
                callback = RunOtaUpgradeFlowUpgradeStartCallback(callback)
            )
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure("D6", error, otaSessionState)
        }
    }

    /**
     * Reports step 6F for any status, since the reply handler passes refused starts to onSuccess
     * too; a send failure or timeout reports step E7.
     */
    private class RunOtaUpgradeFlowUpgradeStartCallback(
        private val callback: OtaFlowCallback
    ) : OtaUpgradeStartCallback {
        override fun onSuccess(result: OtaUpgradeStartResult) {
            callback.onStep("6F", "poll one device version after 10s")
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure("E7", error, otaSessionState)
        }
    }

    /**
     * Turns a device version reply into a verify result; a failed or timed-out query passes
     * straight to onFailure.
     */
    private class VerifyOtaUpgradeCallback(
        private val callback: OtaUpgradeVerifyCallback,
        private val expectedVersion: String
    ) : DeviceVersionQueryCallback {
        override fun onSuccess(result: DeviceVersionQueryResult) {
            val version = result.version
            // Whitespace around either version is ignored. The rest must match exactly, including
            // case, and a mismatch is still reported through onSuccess with success false.
            val matched = version.trim() == expectedVersion.trim()
            callback.onSuccess(
                OtaUpgradeVerifyResult(
                    success = matched,
                    targetVersion = expectedVersion,
                    deviceVersion = version
                )
            )
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure(error)
        }
    }

    /**
     * Connector housekeeping messages are not device replies. A write ack echoes the command just
     * written, so it would otherwise parse as the answer to that very command.
     */
    private fun isInfrastructureResponse(message: String?): Boolean {
        val text = message ?: return false
        // The prefixes are matched case-sensitively.
        return listOf("BLE_WRITE_ACK:", "BLE_SUBSCRIBE_REQUEST:", "BLE_SUBSCRIBE_RESULT:", "BLE_READY:")
            .any { text.startsWith(it) }
    }

    /**
     * Unparsed frames are recorded for the timeout text. INFO frames update both the pending
     * request and latestWifiOpenInfo, including an INFO without SSID, which stores success false
     * and so does not satisfy awaitWifiHotspotReady.
     */
    internal fun handleWifiControlResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingWifiControl } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseWifiControlResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingWifiControl === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        // An INFO frame carries the hotspot details only; the request stays open until the ACK.
        if (parsed.kind == WifiControlFrameKind.INFO) {
            synchronized(this) {
                if (runtime.pendingWifiControl === pending) {
                    pending.openInfo = parsed
                    runtime.latestWifiOpenInfo = parsed
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingWifiControl !== pending) {
                null
            } else {
                runtime.pendingWifiControl = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // A refused ACK still completes through onSuccess, with success = false.
        val openInfo = target.openInfo
        target.callback.onSuccess(
            WifiControlResult(
                requestedEnable = target.requestedEnable,
                success = parsed.success,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
                ssid = openInfo?.ssid,
                password = openInfo?.password,
                ip = openInfo?.ip,
                port = openInfo?.port,
            ),
        )
    }

    /**
     * Short frames that start with a command opcode are device replies, not audio.
     */
    private fun isLikelyStreamingControlFrame(payload: ByteArray): Boolean {
        // Frames longer than 32 bytes are never filtered, while a short audio frame whose first
        // byte equals an opcode is dropped; the caller excludes empty payloads before payload[0]
        // is read.
        if (payload.size > 32) return false
        val opcode = payload[0].toInt() and 0xFF
        return opcode in setOf(
            START_RECORD_COMMAND_CODE, RECORD_CONTROL_COMMAND_CODE, RECORDING_FILE_LIST_COMMAND_CODE,
            WIFI_FILE_DOWNLOAD_COMMAND_CODE, DELETE_RECORDING_FILE_COMMAND_TYPE, GAIN_QUERY_COMMAND_CODE,
            NOISE_REDUCTION_QUERY_COMMAND_CODE, GAIN_SET_COMMAND_CODE, NOISE_REDUCTION_SET_COMMAND_CODE,
            RECORDING_MODE_SWITCH_COMMAND_CODE, RECORDING_MODE_QUERY_COMMAND_CODE, CMD_WIFI_CONTROL,
            SYNC_TIME_COMMAND_CODE, OTA_OPEN_WIFI_COMMAND_CODE, OTA_START_UPGRADE_COMMAND_CODE,
            UDISK_MODE_COMMAND_CODE, BATTERY_LEVEL_COMMAND_CODE, DEVICE_VERSION_COMMAND_CODE,
            DISK_USAGE_COMMAND_CODE,
        )
    }

    /**
     * Rejects blank names and any with control characters or DEL; the extension check ignores
     * case, so 'REC.WAV' passes and 'rec.txt' does not.
     */
    private fun isLikelyAudioFileName(fileName: String): Boolean {
        if (fileName.isBlank() || fileName.any { it < ' ' || it == '\u007F' }) return false
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.US)
        return extension in setOf("wav", "mp3", "aac", "m4a", "opus", "ogg", "amr", "pcm", "flac")
    }

    // The file-list frame starts at its opcode; anything before it is dropped.
    private fun normalizeRecordingFileListPayload(payload: ByteArray): ByteArray? {
        // Example: 00 03 01 becomes 03 01.
        val start = payload.indexOfFirst { (it.toInt() and 0xFF) == RECORDING_FILE_LIST_COMMAND_CODE }
        return if (start < 0) null else payload.copyOfRange(start, payload.size)
    }

    /**
     * Straight scan returning the first match or -1; when the buffer is shorter than the pattern
     * the range is empty and -1 results. Example: 04 01 is found at index 1 in 00 04 01.
     */
    private fun indexOfPattern(buffer: ByteArray, pattern: ByteArray): Int {
        for (index in 0..buffer.size - pattern.size) {
            if (pattern.indices.all { buffer[index + it] == pattern[it] }) {
                return index
            }
        }
        return -1
    }

    // End frame: [0x04, 0x02] on success or [0x04, 0x00] on failure.
    private fun indexOfWifiFileDownloadEndFrame(buffer: ByteArray): Int {
        // The first 04 followed by 02 or 00 anywhere in the buffer is taken as the end frame.
        for (index in 0 until buffer.size - 1) {
            val status = buffer[index + 1].toInt() and 0xFF
            if ((buffer[index].toInt() and 0xFF) == WIFI_FILE_DOWNLOAD_COMMAND_CODE &&
                (status == WIFI_FILE_DOWNLOAD_END_SUCCESS_SUB_CODE || status == WIFI_FILE_DOWNLOAD_END_FAIL_SUB_CODE)
            ) {
                return index
            }
        }
        return -1
    }

    /**
     * Opens with truncation; the stream stays on the pending record until finishBleDownloadOutput
     * closes it.
     */
    private fun openBleDownloadOutput(runtime: SdkRuntime, pending: PendingBleFileDownload) {
        val outputFile = prepareDownloadOutputFile(runtime.appContext, pending.fileName, DOWNLOAD_OUTPUT_BLE_PREFIX)
        pending.outputFile = outputFile
        pending.outputStream = FileOutputStream(outputFile, false)
    }

    /**
     * Opens with truncation; the stream stays on the pending record until finishWifiDownloadOutput
     * closes it.
     */
    private fun openWifiDownloadOutput(runtime: SdkRuntime, pending: PendingWifiFileDownload) {
        val outputFile = prepareDownloadOutputFile(runtime.appContext, pending.fileName, DOWNLOAD_OUTPUT_WIFI_PREFIX)
        pending.outputFile = outputFile
        pending.outputStream = FileOutputStream(outputFile, false)
    }

    /**
     * "a.b.c.d" gives "a.b.c". A loopback or non-IPv4 host has no hotspot network to wait for.
     */
    private fun hotspotIpv4Prefix(host: String): String? {
        val parts = host.trim().split('.')
        // Each part must parse as 0..255; a host name such as 'device.local' fails and returns
        // null, which skips the hotspot address wait.
        if (parts.size != 4 || parts.any { it.toIntOrNull() !in 0..255 } || parts[0] == "127") {
            return null
        }
        return parts.take(3).joinToString(".")
    }

    /**
     * First IPv4 link address of the given network, null when the network has no link properties
     * or only IPv6 addresses.
     */
    private fun localIpv4ForNetwork(connectivityManager: ConnectivityManager, network: Network): String? {
        return connectivityManager.getLinkProperties(network)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address }
            ?.hostAddress
    }

    /**
     * CONNECTED and DISCONNECTED also call onConnected or onDisconnected after onStateChanged;
     * other states call only onStateChanged.
     */
    private fun notifyConnectionStateListener(listener: BleConnectionStateListener, state: ConnectionState) {
        // A listener that throws must not keep the others from hearing the state.
        runCatching {
            listener.onStateChanged(state)
            when (state) {
                ConnectionState.CONNECTED -> listener.onConnected()
                ConnectionState.DISCONNECTED -> listener.onDisconnected()
                else -> Unit
            }
        }
    }

    /**
     * Posts to the main thread with the listener list copied now; cause is null for a deliberate
     * close or end of stream.
     */
    private fun notifyHotspotSocketDisconnected(runtime: SdkRuntime, cause: Throwable?) {
        val receivers = synchronized(this) {
            runtime.wifiSocketDataListeners.toList()
        }
        if (receivers.isEmpty()) {
            return
        }
        mainHandler.post {
            receivers.forEach { listener ->
                runCatching { listener.onSocketDisconnected(cause) }
            }
        }
    }

    // Expiry times are epoch seconds; the configured clock skew makes a token count as expired early.
    private fun isTokenExpired(runtime: SdkRuntime, session: CloudAuthSession, nowSeconds: Long): Boolean {
        // Example: expire_time 1000, skew 60 and now 940 count as expired, since 1000 - 60 <= 940.
        return session.expireTimeSeconds - runtime.config.authClockSkewToleranceSeconds <= nowSeconds
    }

    /**
     * A missing refresh expiry counts as not expired; an expiry equal to now counts as expired.
     */
    private fun isRefreshTokenExpired(session: CloudAuthSession, nowSeconds: Long): Boolean {
        val expireTimeSeconds = session.refreshExpireTimeSeconds ?: return false
        return expireTimeSeconds <= nowSeconds
    }

    /**
     * Lowercase 32-character hex of the MD5 of the UTF-8 bytes.
     */
    private fun md5Hex(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Reads back what saveCheckDevCache stored. A missing, unreadable or undecryptable entry
     * (for example without AndroidKeyStore) counts as no cache.
     */
    private fun loadCheckDevCache(context: Context): CheckDevCache? {
        return runCatching {
            val cipherText = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_KEY_PAYLOAD, null) ?: return null
            val parts = decryptCachePayload(cipherText).split('|')
            if (parts.size != 3) return null
            // A non-numeric timestamp makes toLong throw, which also yields null.
            CheckDevCache(parts[0], parts[1], parts[2].toLong())
        }.getOrNull()
    }

    /**
     * Only IOException and its subclasses, such as timeouts and unknown hosts, count as network
     * failures; JSON and authentication errors do not.
     */
    private fun isNetworkException(error: Throwable): Boolean = error is IOException

    private fun offlineConnectMessage(cache: CheckDevCache?, macAddress: String): String {
        // A cached check only names when it was made; it never lets an offline connect through.
        val cachedAt = cache?.takeIf { it.macAddress.equals(macAddress, ignoreCase = true) }?.cachedAtMillis
        return "checkDev needs network access: mac=$macAddress, cachedAt=${cachedAt ?: "-"}"
    }

    /**
     * Example: 'abcdefghij' gives 'abcd***ghij'; eight or fewer characters give '***', and null or
     * blank gives '-'.
     */
    private fun maskToken(token: String?): String {
        if (token.isNullOrBlank()) return "-"
        return if (token.length <= 8) "***" else "${token.take(4)}***${token.takeLast(4)}"
    }

    /**
     * Masks sign, auth_code and refresh_token; timestamp and platform are shown in full.
     */
    private fun maskAuthParams(params: Map<String, String>): String {
        return params.entries.joinToString(prefix = "{", postfix = "}") { (key, value) ->
            if (key == "sign" || key == "auth_code" || key == "refresh_token") "$key=${maskToken(value)}" else "$key=$value"
        }
    }

    /**
     * Cuts at 512 characters and appends the full length.
     */
    private fun limitLog(text: String, maxLength: Int = 512): String {
        return if (text.length <= maxLength) text else "${text.take(maxLength)}...(len=${text.length})"
    }

    // Same envelope handling as postApiForm: a blank body is an error, code and msg come from the JSON.
    private fun parseApiEnvelope(raw: String, responseCode: Int, apiName: String, enableLog: Boolean): ApiEnvelope {
        if (raw.isBlank()) {
            throw ApiAuthenticationException("empty response from server, http=$responseCode", responseCode)
        }
        val json = JSONObject(raw)
        val envelope = ApiEnvelope(
            json.optInt("code", 0),
            json.optString("msg", "").takeIf { it.isNotBlank() },
            json.optJSONObject("data"),
            raw
        )
        if (enableLog) {
            Log.d(TAG, "auth api response: api=$apiName, http=$responseCode, code=${envelope.code}, raw=${limitLog(raw)}")
        }
        return envelope
    }

    /**
     * Internal wrapper so callers outside this object can use the private hex extension.
     */
    internal fun toHexString(bytes: ByteArray): String = bytes.toHexString()

    // Nested data types for battery level parsing, BLE file download dispatch events, download states
    // and cached device checks.
    data class BatteryLevelParseResult(
        val batteryLevel: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )


    /**
     * Collected under the monitor while parsing and delivered after it is released; each event
     * carries the callback captured at that moment.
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

    /**
     * Decoded from the 'mac|hash|millis' preference value written by saveCheckDevCache.
     */
    data class CheckDevCache(
        val macAddress: String,
        val devHash: String,
        val cachedAtMillis: Long,
    )

    // Nested data types for cloud authentication sessions and for the results of
    // parsing device replies: recording file deletion, device version, disk usage,
    // noise reduction mode, and OTA hotspot information.
    data class CloudAuthSession(
        val accessToken: String,
        val expireTimeSeconds: Long,
        val refreshToken: String? = null,
        val refreshExpireTimeSeconds: Long? = null,
    )

    /**
     * ip and port are filled by the parser, not read from the reply.
     */
    data class OtaHotspotInfoParseResult(
        val ssid: String,
        val password: String,
        val ip: String,
        val port: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * enabled is null for set replies and failed queries.
     */
    data class NoiseReductionModeParseResult(
        val commandCode: Int,
        val success: Boolean,
        val statusCode: Int,
        val enabled: Boolean?,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * usedMegabytes is rounded down; the byte counts are the KiB values times 1024.
     */
    data class DiskUsageParseResult(
        val usedMegabytes: Long,
        val totalKilobytes: Long,
        val usedBytes: Long,
        val totalBytes: Long,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * version is the text before the first comma of the reply.
     */
    data class DeviceVersionParseResult(
        val version: String,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * success means status 1.
     */
    data class DeleteRecordingFileParseResult(
        val success: Boolean,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * statusCode keeps the raw byte for callers that need more than success.
     */
    data class OtaStartUpgradeParseResult(
        val success: Boolean,
        val statusCode: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * observedPayloads holds up to eight unparsed replies in hex for the timeout message.
     */
    data class PendingBatteryLevelQuery(
        val callback: BatteryLevelQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    /**
     * Mutable transfer state, changed under the object monitor while the record is installed in
     * the runtime; totalBytes stays 0 when no size was declared.
     */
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
        /**
         * Progress is 100 on success, computed from the declared size when one is known, else the
         * last stored progress; example: 300 of 1200 declared bytes gives 25.
         */
        fun toResult(
            appContext: Context,
            success: Boolean,
            endFrame: ByteArray?,
            message: String?
        ): BleFileDownloadResult {
            // Without a declared size the reported total is what was received.
            val resolvedTotalBytes = if (totalBytes > 0L) totalBytes else receivedBytes
            // Without a known total size, fall back to the last reported progress.
            val resolvedProgress = if (success) {
                100
            } else if (totalBytes > 0L && resolvedTotalBytes > 0L) {
                ((receivedBytes * 100L) / resolvedTotalBytes)
                    .toInt()
                    .coerceIn(0, 100)
            } else {
                progress.coerceIn(0, 100)
            }
            return BleFileDownloadResult(
                fileName = fileName,
                success = success,
                totalBytes = resolvedTotalBytes,
                receivedBytes = receivedBytes,
                progress = resolvedProgress,
                startFrame = startFrame?.copyOf(),
                endFrame = endFrame?.copyOf(),
                message = if (success) {
                    buildDownloadSuccessMessage(appContext, outputFile, message)
                } else {
                    message
                },
            )
        }
    }

    /**
     * fileName is echoed into the success result and the failure exception.
     */
    data class PendingDeleteRecordingFile(
        val fileName: String,
        val callback: DeleteRecordingFileCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    // Nested holder types that keep a pending callback, its timeout task and the payloads observed while waiting.
    data class PendingDeviceVersionQuery(
        val callback: DeviceVersionQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    data class PendingDiskUsageQuery(
        val callback: DiskUsageQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    /**
     * requestedMode is null for a query, true or false for a set.
     */
    data class PendingNoiseReductionMode(
        val callback: NoiseReductionModeCallback,
        val timeoutRunnable: Runnable,
        val requestedMode: Boolean?,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    data class PendingOtaOpenWifi(
        val callback: OtaHotspotInfoCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    /**
     * requestedUrl is the URL sent to the device, returned in the result.
     */
    data class PendingOtaStartUpgrade(
        val callback: OtaUpgradeStartCallback,
        val timeoutRunnable: Runnable,
        val requestedUrl: String,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    /**
     * action decides the reply opcode, the field order in the reply and what happens to a
     * streaming capture.
     */
    data class PendingRecordControl(
        val action: RecordControlAction,
        val callback: RecordControlCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    /**
     * A single process-wide instance; the holder types below are internal, so code outside this module
     * cannot reach them.
     */
    // Holder types that keep pending device queries, their callbacks, timeouts and collected payloads.
    internal data class PendingRecordStateQuery(
        val callback: RecordStateQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    /**
     * files grows without a limit across frames, while the handler caps rawPayloads at 32 and
     * observedPayloads at 12.
     */
    internal data class PendingRecordingFileListQuery(
        val callback: RecordingFileListCallback,
        val timeoutRunnable: Runnable,
        val settleRunnable: Runnable,
        val files: MutableList<RecordingFileInfo> = mutableListOf(),
        val rawPayloads: MutableList<ByteArray> = mutableListOf(),
        val observedPayloads: MutableList<String> = mutableListOf(),
        var latestSourceMessage: String? = null,
    )

    /**
     * requestedGain is null for a query and 0..63 for a set.
     */
    internal data class PendingRecordingGain(
        val callback: RecordingGainCallback,
        val timeoutRunnable: Runnable,
        val requestedGain: Int?,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    internal data class PendingRecordingModeQuery(
        val callback: RecordingModeQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    /**
     * mode is the requested mode, used only in failure messages; the result reports the mode the
     * device echoes.
     */
    internal data class PendingRecordingModeSwitch(
        val mode: RecordingMode,
        val callback: RecordingModeSwitchCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    // Nested holder types carrying the state and callbacks of one in-flight request each.
    internal data class PendingWifiControl(

        val requestedEnable: Boolean,
        val callback: WifiControlCallback,
        val timeoutRunnable: Runnable,
        var openInfo: WifiControlParseResult? = null,
        val observedPayloads: MutableList<String> = mutableListOf()
    )

    /**
     * requestedMode is null for a query and is echoed in the result.
     */
    data class PendingUdiskMode(
        val callback: UdiskModeCallback,
        val timeoutRunnable: Runnable,
        val requestedMode: Boolean?,
        val observedPayloads: MutableList<String> = mutableListOf()
    )

    data class PendingSyncTime(
        val callback: SyncTimeCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf()
    )

    /**
     * Shared between the notify path, which offers frames, and the writer thread; the volatile
     * fields carry the stop flag, the writer error and the counters between them.
     */
    data class PendingStreamingCapture(
        val outputFile: File,
        val outputStream: FileOutputStream,
        val queue: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue(),
        @Volatile var writerThread: Thread? = null,
        @Volatile var stopping: Boolean = false,
        @Volatile var writerError: Throwable? = null,
        @Volatile var bytesWritten: Long = 0L,
        @Volatile var droppedFrames: Int = 0,
        @Volatile var droppedBytes: Long = 0L
    )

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
        // Unlike the BLE version, totalBytes and progress are passed through as stored.
        fun toResult(
            appContext: Context,
            success: Boolean,
            endFrame: ByteArray?,
            message: String?
        ): WifiFileDownloadResult {
            val resolvedMessage = if (success) {
                buildDownloadSuccessMessage(appContext, outputFile, message)
            } else {
                message
            }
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
     * The stop fields are filled only for STOP replies; stopFileCreatedAt is derived from the file
     * name.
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

    /**
     * rawPayload is the frame from its first 03 byte onward.
     */
    data class RecordingFileListFrameParseResult(
        val files: List<RecordingFileInfo>,
        val rawPayload: ByteArray
    )

    /**
     * gain is set only for successful query replies.
     */
    data class RecordingGainParseResult(
        val commandCode: Int,
        val success: Boolean,
        val statusCode: Int,
        val gain: Int?,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * mode is null only for a failed reply of the form 0E 00.
     */
    data class RecordingModeQueryParseResult(
        val success: Boolean,
        val mode: RecordingMode?,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    data class RecordingModeSwitchParseResult(
        val mode: RecordingMode,
        val success: Boolean,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * 时间同步应答的本地解析结果。
     */
    data class SyncTimeParseResult(
        val success: Boolean,
        val statusCode: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null
    )

    /**
     * U 盘模式切换应答的本地解析结果。
     */
    data class UdiskModeParseResult(
        val enabled: Boolean,
        val statusCode: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null
    )

    /**
     * 内部运行时状态快照。
     *
     * 这里聚合需要跨多次入口调用保留的状态。
     * Each request kind has a single nullable pending slot, so at most one outstanding request of
     * each kind can be tracked at a time.
     */
    internal class SdkRuntime(
        appContext: Context,
        config: RecordingCardConfig,
        connector: RecordingCardConnector,
        listener: RecordingCardListener? = null,
        connectionStateListeners: MutableSet<BleConnectionStateListener> = linkedSetOf(),
        wifiSocketDataListeners: MutableSet<WifiSocketDataListener> = linkedSetOf(),
        extraListeners: MutableSet<Any> = linkedSetOf(),
        authSession: CloudAuthSession? = null,
        pendingRecordStateQuery: PendingRecordStateQuery? = null,
        pendingRecordControl: PendingRecordControl? = null,
        pendingRecordingFileListQuery: PendingRecordingFileListQuery? = null,
        pendingDeleteRecordingFile: PendingDeleteRecordingFile? = null,
        pendingBatteryLevelQuery: PendingBatteryLevelQuery? = null,
        pendingDeviceVersionQuery: PendingDeviceVersionQuery? = null,
        pendingNoiseReductionMode: PendingNoiseReductionMode? = null,
        pendingRecordingGain: PendingRecordingGain? = null,
        pendingUdiskMode: PendingUdiskMode? = null,
        pendingSyncTime: PendingSyncTime? = null,
        pendingDiskUsageQuery: PendingDiskUsageQuery? = null,
        pendingRecordingModeSwitch: PendingRecordingModeSwitch? = null,
        pendingRecordingModeQuery: PendingRecordingModeQuery? = null,
        pendingWifiControl: PendingWifiControl? = null,
        pendingOtaOpenWifi: PendingOtaOpenWifi? = null,
        pendingOtaStartUpgrade: PendingOtaStartUpgrade? = null,
        pendingWifiFileDownload: PendingWifiFileDownload? = null,
        pendingBleFileDownload: PendingBleFileDownload? = null,
        pendingStreamingCapture: PendingStreamingCapture? = null,
        latestWifiOpenInfo: WifiControlParseResult? = null,
        otaFirmwareFile: File? = null,
        otaTargetVersion: String? = null,
        otaHotspotSsid: String? = null,
        otaUpgradeUrl: String? = null,
        otaHttpServer: OtaSingleFileHttpServer? = null,
        otaNetworkCallback: ConnectivityManager.NetworkCallback? = null,
        otaBoundNetwork: Network? = null,
        hotspotSocket: Socket? = null,
        hotspotSocketReadThread: Thread? = null,
        hotspotSocketClosing: Boolean = false,
        hotspotSocketHost: String? = null,
        hotspotSocketPort: Int? = null,
        lastRecordingMode: RecordingMode? = null
    ) {
        // appContext and context hold the same application context.
        val appContext: Context = appContext
        val context: Context = appContext
        val config: RecordingCardConfig = config
        val connector: RecordingCardConnector = connector
        var listener: RecordingCardListener? = listener
        // Set by initialize right after construction; reading it earlier throws.
        lateinit var internalListener: RecordingCardListener
        private val extraListeners: MutableSet<Any> = extraListeners
        val connectionStateListeners: MutableSet<BleConnectionStateListener> =
            connectionStateListeners
        val wifiSocketDataListeners: MutableSet<WifiSocketDataListener> =
            wifiSocketDataListeners

        // Read and written under authLock, not the object monitor.
        var authSession: CloudAuthSession? = authSession
        var pendingRecordStateQuery: PendingRecordStateQuery? =
            pendingRecordStateQuery
        var pendingRecordControl: PendingRecordControl? =
            pendingRecordControl
        var pendingRecordingFileListQuery: PendingRecordingFileListQuery? =
            pendingRecordingFileListQuery
        var pendingDeleteRecordingFile: PendingDeleteRecordingFile? =
            pendingDeleteRecordingFile
        var pendingBatteryLevelQuery: PendingBatteryLevelQuery? =
            pendingBatteryLevelQuery
        var pendingDeviceVersionQuery: PendingDeviceVersionQuery? =
            pendingDeviceVersionQuery
        var pendingNoiseReductionMode: PendingNoiseReductionMode? =
            pendingNoiseReductionMode
        var pendingRecordingGain: PendingRecordingGain? =
            pendingRecordingGain
        var pendingUdiskMode: PendingUdiskMode? =
            pendingUdiskMode
        var pendingSyncTime: PendingSyncTime? =
            pendingSyncTime
        var pendingDiskUsageQuery: PendingDiskUsageQuery? =
            pendingDiskUsageQuery
        var pendingRecordingModeSwitch: PendingRecordingModeSwitch? =
            pendingRecordingModeSwitch
        var pendingRecordingModeQuery: PendingRecordingModeQuery? =
            pendingRecordingModeQuery
        var pendingWifiControl: PendingWifiControl? =
            pendingWifiControl
        var pendingOtaOpenWifi: PendingOtaOpenWifi? =
            pendingOtaOpenWifi
        var pendingOtaStartUpgrade: PendingOtaStartUpgrade? =
            pendingOtaStartUpgrade
        var pendingWifiFileDownload: PendingWifiFileDownload? =
            pendingWifiFileDownload
        var pendingBleFileDownload: PendingBleFileDownload? =
            pendingBleFileDownload
        // Set by ensureStreamingCapture and cleared by finalize, abort or release.
        var pendingStreamingCapture: PendingStreamingCapture? =
            pendingStreamingCapture
        // Written by INFO frames, hotspot info replies and the OTA connect; read for socket
        // connect defaults, by awaitWifiHotspotReady and by otaSessionState.
        var latestWifiOpenInfo: WifiControlParseResult? =
            latestWifiOpenInfo
        var otaFirmwareFile: File? =
            otaFirmwareFile
        var otaTargetVersion: String? =
            otaTargetVersion
        var otaHotspotSsid: String? =
            otaHotspotSsid
        var otaUpgradeUrl: String? =
            otaUpgradeUrl
        var otaHttpServer: OtaSingleFileHttpServer? =
            otaHttpServer
        var otaNetworkCallback: ConnectivityManager.NetworkCallback? =
            otaNetworkCallback
        var otaBoundNetwork: Network? =
            otaBoundNetwork
        // The device socket the read thread serves; cleared by closeHotspotSocketInternal.
        var hotspotSocket: Socket? =
            hotspotSocket
        var hotspotSocketReadThread: Thread? =
            hotspotSocketReadThread
        // True only while closeHotspotSocketInternal runs, so the read thread can tell a
        // deliberate close from a failure.
        var hotspotSocketClosing: Boolean = hotspotSocketClosing
        var hotspotSocketHost: String? =
            hotspotSocketHost
        var hotspotSocketPort: Int? =
            hotspotSocketPort
        // Set only by successful mode query and mode switch replies; decides whether recording
        // starts a streaming capture.
        var lastRecordingMode: RecordingMode? =
            lastRecordingMode
    }

    // Events handed to a WifiFileDownloadCallback while a Wi-Fi file download runs.
    internal sealed class WifiFileDownloadDispatchEvent {
        data class Started(
            val callback: WifiFileDownloadCallback,
            val fileName: String,
            val totalBytes: Long,
            val rawHeader: ByteArray,
        ) : WifiFileDownloadDispatchEvent()

        data class Chunk(
            val callback: WifiFileDownloadCallback,
            val fileName: String,
            val chunk: ByteArray,
            val receivedBytes: Long,
            val totalBytes: Long,
            val progress: Int,
        ) : WifiFileDownloadDispatchEvent()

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
            val throwable: Throwable,
            val partial: WifiFileDownloadResult?,
        ) : WifiFileDownloadDispatchEvent()

        data class FailedWithMessage(
            val callback: WifiFileDownloadCallback,
            val errorMessage: String
        ) : WifiFileDownloadDispatchEvent()
    }

    /**
     * Holds both parsed INFO and ACK frames and the open info built by the OTA paths; for ACK
     * frames the hotspot fields are null.
     */
    internal data class WifiControlParseResult(
        val kind: WifiControlFrameKind,
        val success: Boolean,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
        val ssid: String? = null,
        val password: String? = null,
        val ip: String? = null,
        val port: Int? = null,
    )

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

    private data class NotificationSnapshot(
        val fullMacKey: String,
        val displayName: String?,
        val event: String,
        val map: Map<String, String>
    )
}
