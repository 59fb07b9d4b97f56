package com.prirotia.recording.card.lib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.BleConnectionStateListener
import com.prirotia.recording.card.lib.callback.BleFileDownloadCallback
import com.prirotia.recording.card.lib.callback.DeleteRecordingFileCallback
import com.prirotia.recording.card.lib.callback.OtaCommunicationCloseCallback
import com.prirotia.recording.card.lib.callback.OtaCommunicationInitCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.callback.WifiSocketCloseCallback
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback
import com.prirotia.recording.card.lib.callback.WifiSocketDataListener
import com.prirotia.recording.card.lib.exception.ApiAuthenticationException
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale

object RecordingCardSdk {

    private const val CLOUD_API_VERSION = "1.0"
    private const val CHECK_DEV_PATH_PRODUCTION = "/api/auth/checkDev"
    private const val CHECK_DEV_SALT = "<check-dev-salt>"
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    private const val CHECK_DEV_CACHE_TTL_MILLIS = 3L * 24L * 60L * 60L * 1000L
    private const val RESPONSE_CODE_SUCCESS = 1
    private const val DELETE_RECORDING_FILE_COMMAND_TYPE = 0x05

    /**
     * Read without the lock by the public entry points, so writes must be visible to other threads
     * at once.
     */
    @Volatile
    private var runtime: SdkRuntime? = null

    private val MAC_ADDRESS_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}\$")

    /**
     * Listener callbacks and timeouts are posted here, so they run on the main thread and not on
     * the thread that raised them.
     */
    @JvmField
    internal val mainHandler = Handler(Looper.getMainLooper())

    // Opens the system share sheet for an audio file.
    private fun launchAudioShareChooser(context: Context, uri: Uri) {
        // Any failure to start the chooser is swallowed, so sharing never throws back into the
        // caller.
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "audio/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app chosen from the chooser read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "\u9352\u55d5\u97e9\u8930\u66e2\u7176\u93c2\u56e6\u6b22")
            // Needed because the context may be a non-Activity context such as the application
            // context.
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
        // Trimming and upper-casing make the hash and the cache key the same for "aa:bb:…" and "
        // AA:BB:… ".
        val normalizedMac = macAddress.trim().uppercase(Locale.ROOT)
        val devHash = md5Hex(normalizedMac + CHECK_DEV_SALT)
        val nowMillis = System.currentTimeMillis()
        val cache = loadCheckDevCache(runtime.appContext)
        if (cache != null &&
            cache.macAddress.equals(normalizedMac, ignoreCase = true) &&
            cache.devHash.equals(devHash, ignoreCase = true)
        ) {
            // A negative age means the clock went backwards since caching; it falls outside the
            // range below and forces a network check.
            val ageMillis = nowMillis - cache.cachedAtMillis
            if (ageMillis in 0L..CHECK_DEV_CACHE_TTL_MILLIS) {
                if (runtime.config.enableLog) {
                    StringBuilder().append("checkDev cache hit, skip network check: mac=").append(normalizedMac)
                }
                return
            }
        }
        val error = runCatching {
            val session = ensureAccessToken(runtime, false)
            val params = signedParams(
                runtime.config,
                mapOf("dev_id" to normalizedMac, "version" to CLOUD_API_VERSION),
            )
            val envelope = postApiMultipart(
                runtime.config.apiBaseUrl,
                CHECK_DEV_PATH_PRODUCTION,
                params,
                session.accessToken,
                runtime.config.enableLog,
            )
            // Both a success code of 1 and "check" set to true in data are required; either
            // failing raises ApiAuthenticationException.
            if (envelope.code != RESPONSE_CODE_SUCCESS) {
                throw ApiAuthenticationException(
                    envelope.msg ?: "checkDev failed, code=${envelope.code}",
                    envelope.code,
                )
            }
            val data = envelope.data
            if (data == null || !data.optBoolean("check", false)) {
                throw ApiAuthenticationException(
                    envelope.msg ?: "\u8bbe\u5907\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458",
                    envelope.code,
                )
            }
            // The server's dev_id is stored when non-blank, otherwise the locally computed hash. A
            // later cache hit needs the stored value to equal the local hash, ignoring case.
            val serverDevHash = data.optString("dev_id", "")?.trim().orEmpty()
            val cachedHash = if (serverDevHash.isNotEmpty()) serverDevHash else devHash
            saveCheckDevCache(runtime.appContext, CheckDevCache(normalizedMac, cachedHash, nowMillis))
            if (runtime.config.enableLog) {
                StringBuilder().append("checkDev success and cache updated: mac=").append(normalizedMac)
            }
        }.exceptionOrNull() ?: return
        // Network failures become an offline message built from the possibly stale cache; every
        // other failure is rethrown as it was.
        if (isNetworkException(error)) {
            throw ApiAuthenticationException(offlineConnectMessage(cache, normalizedMac))
        }
        throw error
    }

    @Throws(IOException::class)
    private fun writeBleDownloadChunk(pending: PendingBleFileDownload, chunk: ByteArray) {
        // The stream must be opened before any chunk arrives; a chunk with no stream fails with
        // IllegalStateException.
        val outputStream = pending.outputStream
            ?: throw IllegalStateException("ble download output stream not initialized")
        outputStream.write(chunk)
    }

    @Throws(IOException::class)
    private fun writeWifiDownloadChunk(pending: PendingWifiFileDownload, chunk: ByteArray) {
        val outputStream = pending.outputStream
            ?: throw IllegalStateException("wifi download output stream not initialized")
        outputStream.write(chunk)
    }

    /**
     * Locks the same object monitor as the synchronized(this) blocks, so listener lists and
     * pending slots share one lock.
     */
    @Synchronized
    fun addConnectionStateListener(
        listener: BleConnectionStateListener,
        dispatchCurrentState: Boolean,
    ) {
        val currentRuntime = requireRuntime()
        currentRuntime.connectionStateListeners.add(listener)
        if (dispatchCurrentState) {
            // The state is read now, under the lock, but delivered later on the main thread. A
            // listener that throws is ignored.
            val currentState = currentRuntime.connector.getCurrentState()
            mainHandler.post {
                runCatching {
                    listener.onStateChanged(currentState)
                }
            }
        }
    }

    @Synchronized
    fun clearConnectionStateListeners() {
        runtime?.connectionStateListeners?.clear()
    }

    @Synchronized
    fun addWifiSocketDataListener(listener: WifiSocketDataListener) {
        requireRuntime().wifiSocketDataListeners.add(listener)
    }

    @Synchronized
    fun clearWifiSocketDataListeners() {
        runtime?.wifiSocketDataListeners?.clear()
    }

    fun cleanupOtaSession() {
        val currentRuntime = requireRuntime()
        val connectivityManager = currentRuntime.appContext.getSystemService(ConnectivityManager::class.java)
        // Pending OTA callbacks are failed under the lock. Server, network and socket teardown
        // then run outside it, and the OTA fields are reset last.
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
     * Connects directly, without verifyDeviceBeforeConnect.
     */
    fun connect(target: ConnectionTarget) {
        val currentRuntime = requireRuntime()
        if (currentRuntime.config.enableLog) {
            val transport = target.transport
            StringBuilder().append("connect start without auth gate, transport=").append(transport)
        }
        currentRuntime.connector.connect(target)
    }

    fun connectSdk(macAddress: String, transport: TransportType) {
        val normalizedMac = macAddress.trim()
        // Six colon-separated hex pairs of either case, e.g. "0a:1B:2c:3D:4e:5F". Dashes or a
        // missing colon throw on the caller's thread.
        if (!MAC_ADDRESS_REGEX.matches(normalizedMac)) {
            throw IllegalArgumentException("Invalid MAC address format: $macAddress")
        }
        val target = ConnectionTarget(transport = transport, macAddress = normalizedMac)
        val currentRuntime = requireRuntime()
        // The device check and connect run off the caller's thread. connect is reached only if the
        // check does not throw, and a failure is only logged, not returned.
        runAsync({ error ->
            if (currentRuntime.config.enableLog) {
                StringBuilder().append("connectSdk failed: ").append(error.message)
            }
        }) {
            verifyDeviceBeforeConnect(currentRuntime, normalizedMac)
            currentRuntime.connector.connect(target)
        }
    }

    fun disconnect() {
        requireRuntime().connector.disconnect()
    }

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
        // Host order: a non-blank argument, then the last Wi-Fi open info ip, then 192.168.10.1.
        val connectHost = hostOverride
            ?: latestWifiOpenInfo?.ip
            ?: "192.168.10.1"
        // A port outside 1..65535 is ignored. For example, port 0 with no stored info gives 22000.
        // The raw argument is still passed on as requestedPort.
        val connectPort = port?.takeIf { it in 1..65535 }
            ?: latestWifiOpenInfo?.port?.takeIf { it in 1..65535 }
            ?: 22000

        runAsync({ error ->
            callback.onError(error)
        }) {
            openHotspotSocket(
                timeoutMillis = timeoutMillis,
                runtime = currentRuntime,
                host = connectHost,
                port = connectPort,
                requestedPort = port,
                callback = callback,
            )
        }
    }

    fun closeHotspotSocket(callback: WifiSocketCloseCallback?) {
        val currentRuntime = requireRuntime()
        runAsync({ error ->
            callback?.onError(error)
        }) {
            closeHotspotSocketInternal(currentRuntime, notifyListeners = true, cause = null)
            // onClosed is posted only after the socket close has finished.
            callback?.let { listener ->
                mainHandler.post {
                    listener.onClosed()
                }
            }
        }
    }

    fun connectHotspotAndInitCommunication(
        ssid: String,
        password: String,
        socketHost: String,
        socketPort: Int,
        requireDeviceSocket: Boolean,
        httpPort: Int,
        timeoutMillis: Long,
        callback: OtaCommunicationInitCallback,
    ) {
        val hotspotSsid = ssid.trim()
        val hotspotPassword = password.trim()
        // Values are checked after trimming, so whitespace-only input is rejected and the trimmed
        // values are what gets used.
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
            callback.onError(error)
        }) {
            connectToOtaHotspotAndInitCommunication(
                runtime = currentRuntime,
                ssid = hotspotSsid,
                password = hotspotPassword,
                connectTimeoutMillis = timeoutMillis,
                keepSocketOpen = requireDeviceSocket,
                socketHost = socketHost,
                socketPort = socketPort,
                httpPort = httpPort,
                callback = callback,
            )
        }
    }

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
            callback.onError(error)
        }) {
            closeOtaCommunication(
                runtime = currentRuntime,
                disableHotspot = disableHotspot,
                timeoutMillis = timeoutMillis,
                callback = callback,
            )
        }
    }

    fun continueRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        controlRecording(RecordControlAction.CONTINUE, timeoutMillis, callback)
    }

    fun controlWifi(enable: Boolean, timeoutMillis: Long, callback: WifiControlCallback) {
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val currentRuntime = requireRuntime()
        // Only one Wi-Fi control can be pending; the previous caller receives
        // IllegalStateException before the new one is registered.
        clearPendingWifiControl(
            currentRuntime,
            IllegalStateException("A previous controlWifi call was replaced by a new one."),
        )
        // The identity check stops an old timer from clearing a newer pending request after a
        // replacement.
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
        // The timer starts before sending, so a command that never gets an answer still times out.
        // A send failure clears the pending request at once with that error.
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)
        // 0xF3 is the Wi-Fi control opcode, followed by 1 (on) or 0 (off).
        val payload = byteArrayOf(0xF3.toByte(), (if (enable) 1 else 0).toByte())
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

    fun deleteRecordingFile(fileName: String, timeoutMillis: Long, callback: DeleteRecordingFileCallback) {
        val trimmedFileName = fileName.trim()
        if (trimmedFileName.isEmpty()) {
            throw IllegalArgumentException("fileName must not be empty.")
        }
        if (timeoutMillis <= 0L) {
            throw IllegalArgumentException("timeoutMillis must be greater than 0.")
        }
        val fileNameBytes = trimmedFileName.toByteArray(StandardCharsets.UTF_8)
        // The byte length must fit the single length byte of the payload. Multi-byte characters
        // count more than once, and 255 is written as 0xFF. For example, "a.wav" gives 05 05 61 2E
        // 77 61 76.
        if (fileNameBytes.size !in 1..255) {
            throw IllegalArgumentException("fileName UTF-8 byte length must be in range 1..255.")
        }
        val currentRuntime = requireRuntime()
        // A new delete replaces any pending one, failing the older callback with
        // IllegalStateException.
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
        // As with Wi-Fi control, a timer from a replaced download must not clear the current one.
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
        // The error path matches by file name, not callback, so it clears the pending download
        // only if the same name is still pending.
        runAsync({ error ->
            val pending = synchronized(this) { currentRuntime.pendingBleFileDownload }
            if (pending?.fileName == trimmedFileName) {
                clearPendingBleFileDownload(currentRuntime, error)
            }
        }) {
            startBleFileDownload(currentRuntime, command, trimmedFileName, startOffset)
        }
    }
}
