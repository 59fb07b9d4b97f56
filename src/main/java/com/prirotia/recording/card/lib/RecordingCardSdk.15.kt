package com.prirotia.recording.card.lib

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.BleConnectionStateListener
import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.HotspotSocketReadyCallback
import com.prirotia.recording.card.lib.callback.NoiseReductionModeCallback
import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeStartCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeVerifyCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.RecordingGainCallback
import com.prirotia.recording.card.lib.callback.RecordingModeQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingModeSwitchCallback
import com.prirotia.recording.card.lib.callback.SyncTimeCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.callback.WifiSocketDataListener
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object RecordingCardSdk {
    /**
     * Timeouts are posted on the main looper, so timeout handling runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written by release and read from any thread.
     */
    @Volatile
    private var runtime: SdkRuntime? = null

    data class ApiEnvelope(
        val code: Int,
        val msg: String?,
        val data: JSONObject?,
        val raw: String
    )

    fun queryRecordingMode(timeoutMillis: Long, callback: RecordingModeQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        /**
         * Only one recording-mode query may be pending. An earlier caller is failed with this
         * error before the new one takes its slot.
         */
        clearPendingRecordingModeQuery(
            runtime,
            IllegalStateException("A previous queryRecordingMode call was replaced by a new one.")
        )

        /**
         * Captures this runtime rather than reading the field later, so the timeout acts on the
         * runtime that issued the query even after release.
         */
        val timeoutRunnable = Runnable {
            queryRecordingModeTimeout(callback, timeoutMillis, runtime)
        }

        /**
         * The pending entry and its timeout are installed before the command is sent, so they
         * already exist when any reply is handled.
         */
        synchronized(this) {
            runtime.pendingRecordingModeQuery = PendingRecordingModeQuery(callback, timeoutRunnable)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        /**
         * Send errors are not thrown to the caller. They are passed into the pending-entry cleanup
         * instead.
         */
        val sendResult = runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_recording_mode",
                    "query-recording-mode-${System.currentTimeMillis()}",
                    byteArrayOf(0x0E)
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingRecordingModeQuery(runtime, error)
        }
    }

    fun queryUdiskMode(timeoutMillis: Long, callback: UdiskModeCallback) {
        // Null rather than an enabled flag is what separates this query from setUdiskMode.
        requestUdiskMode(null, timeoutMillis, callback)
    }

    fun updateListener(listener: RecordingCardListener?) {
        requireRuntime().listener = listener
    }

    @Synchronized
    fun removeConnectionStateListener(listener: BleConnectionStateListener) {
        // Does nothing when the SDK is not set up.
        runtime?.connectionStateListeners?.remove(listener)
    }

    @Synchronized
    fun removeWifiSocketDataListener(listener: WifiSocketDataListener) {
        runtime?.wifiSocketDataListeners?.remove(listener)
    }

    @Synchronized
    fun release() {
        // Safe to call when the SDK was never set up or is already released. Every pending call is
        // cancelled with its own error before the transport is closed, and only then is the
        // runtime dropped.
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
            // The network binding is cleaned up only when the ConnectivityManager service is
            // available.
            val connectivityManager = current.appContext.getSystemService(ConnectivityManager::class.java)
            if (connectivityManager != null) {
                cleanupOtaNetworkBinding(current, connectivityManager)
            }
            abortStreamingCapture(current, "sdk release")
            // Listeners are told the hotspot socket closed, with no cause, before the connector is
            // released.
            closeHotspotSocketInternal(
                runtime = current,
                notifyListeners = true,
                cause = null
            )
            current.connector.release()
        }
        runtime = null
    }

    fun requestOtaHotspotInfo(timeoutMillis: Long = 30_000L, callback: OtaHotspotInfoCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        clearPendingOtaOpenWifi(
            runtime,
            IllegalStateException("A previous requestOtaHotspotInfo call was replaced by a new one.")
        )

        val timeoutRunnable = Runnable {
            requestOtaHotspotInfoTimeout(callback, timeoutMillis, runtime)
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
                    byteArrayOf(0xE6.toByte())
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingOtaOpenWifi(runtime, error)
        }
    }

    fun runOtaUpgradeFlow(
        verifyDelayMillis: Long,
        callback: OtaFlowCallback
    ) {
        // Flow: E6 hotspot info, then waiting for the hotspot socket, then the E7 upgrade command.
        // Each stage reports progress through onStep, and any failure ends the flow through
        // onFailure.
        callback.onStep("E6", "request hotspot info")
        requestOtaHotspotInfo(
            callback = RunOtaUpgradeFlowCallback(callback, verifyDelayMillis)
        )
    }

    fun sendOtaUpgradeCommand(url: String? = null, timeoutMillis: Long, callback: OtaUpgradeStartCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()

        val explicitUrl = url?.trim()?.takeIf { it.isNotBlank() }
        // The URL is resolved before the previous call is cleared, so a missing URL throws to the
        // caller and leaves any earlier pending upgrade untouched. A blank explicit URL falls back
        // to the stored one.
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

        // Payload is 0xE7 followed by the raw UTF-8 bytes of the URL, with no length prefix or
        // terminator. For example, an 8-byte URL gives a 9-byte payload.
        val payload = ByteArray(1 + upgradeUrl.toByteArray(StandardCharsets.UTF_8).size).also { data ->
            data[0] = 0xE7.toByte()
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

    fun verifyOtaUpgrade(
        targetVersion: String? = null,
        timeoutMillis: Long,
        callback: OtaUpgradeVerifyCallback
    ) {
        val runtime = requireRuntime()
        // A blank argument counts as absent and falls back to the stored target version.
        val version = targetVersion?.trim()?.takeIf { it.isNotEmpty() } ?: synchronized(this) {
            runtime.otaTargetVersion
        }
        // With no version at all, the failure goes to the callback rather than being thrown.
        if (version.isNullOrEmpty()) {
            callback.onFailure(IllegalStateException("targetVersion is empty"))
            return
        }

        // Verification is a single version query compared against the expected version.
        queryDeviceVersion(timeoutMillis, VerifyOtaUpgradeCallback(callback, version))
    }

    fun sendCommand(command: RecordingCommand) {
        requireRuntime().connector.sendCommand(command)
    }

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
        // Seven bytes: 0xE5, then year, month, day, hour (24-hour), minute and second in the
        // device's default time zone.
        payload[0] = 0xE5.toByte()
        // Year is sent as an offset from 2000.
        payload[1] = (calendar.get(java.util.Calendar.YEAR) - 2000).coerceIn(0, 0xFF).toByte()
        // Calendar months start at 0, so January is sent as 1.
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

    fun startRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        continueRecording(timeoutMillis, callback)
    }

    fun startNewRecording(position: Int, timeoutMillis: Long, callback: RecordControlCallback) {
        // The position must fit in an unsigned 16-bit value.
        require(position in 0..0xFFFF) { "position must be in range 0..65535." }
        controlRecording(RecordControlAction.START_NEW, timeoutMillis, callback, position)
    }

    fun stopRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        controlRecording(RecordControlAction.STOP, timeoutMillis, callback)
    }

    fun setNoiseReductionMode(enabled: Boolean, timeoutMillis: Long, callback: NoiseReductionModeCallback) {
        requestNoiseReductionMode(enabled, timeoutMillis, callback)
    }

    fun setRecordingGain(gain: Int, timeoutMillis: Long, callback: RecordingGainCallback) {
        requestRecordingGain(gain, timeoutMillis, callback)
    }

    fun setUdiskMode(enabled: Boolean, timeoutMillis: Long, callback: UdiskModeCallback) {
        requestUdiskMode(enabled, timeoutMillis, callback)
    }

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
                    byteArrayOf(0x0D, mode.protocolValue.toByte())
                )
            )
        }
        sendResult.exceptionOrNull()?.let { error ->
            clearPendingRecordingModeSwitch(runtime, error)
        }
    }

    private class RunOtaUpgradeFlowCallback(
        private val callback: OtaFlowCallback,
        private val verifyDelayMillis: Long
    ) : OtaHotspotInfoCallback {
        override fun onReceived(status: Int, result: Int) {
            // The hotspot info is reported even when it is not ready, so the caller sees the
            // status that stopped the flow.
            callback.onHotspotInfo(status, result)
            // Any status other than ready ends the flow here, without waiting for the socket.
            if (status != HOTSPOT_INFO_STATUS_READY) {
                callback.onFailure(
                    IllegalStateException("hotspot info is not ready, status=$status")
                )
                return
            }

            callback.onStep("D6", "hotspot socket init")
            awaitHotspotSocketReady(
                timeoutMillis = 30_000L,
                callback = RunOtaUpgradeFlowSocketReadyCallback(callback)
            )
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure(error)
        }
    }

    private class RunOtaUpgradeFlowSocketReadyCallback(
        private val callback: OtaFlowCallback
    ) : HotspotSocketReadyCallback {
        override fun onReady() {
            callback.onStep("E6", "start ota upgrade command")
            // No URL is passed, so the URL stored on the runtime is used. If none is stored, the
            // call throws inside onReady instead of reaching callback.onFailure.
            sendOtaUpgradeCommand(
                timeoutMillis = 30_000L,
                callback = RunOtaUpgradeFlowUpgradeStartCallback(callback)
            )
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure(error)
        }
    }

    private class RunOtaUpgradeFlowUpgradeStartCallback(
        private val callback: OtaFlowCallback
    ) : OtaUpgradeStartCallback {
        override fun onStarted(status: Int, result: Int) {
            callback.onUpgradeStart(status, result)
            callback.onStep("6F", "poll one device version after 10s")
        }

        override fun onFailure(error: Throwable) {
            callback.onFailure(error)
        }
    }

    private class VerifyOtaUpgradeCallback(
        private val callback: OtaUpgradeVerifyCallback,
        private val expectedVersion: String
    ) : DeviceVersionQueryCallback {
        override fun onVersionQueried(version: String) {
            // Whitespace around either version is ignored. The rest must match exactly, including
            // case, and a mismatch is still reported through onVerified with success false.
            val matched = version.trim() == expectedVersion.trim()
            callback.onVerified(
                success = matched,
                targetVersion = expectedVersion,
                deviceVersion = version
            )
        }

        override fun onQueryFailure(error: Throwable) {
            callback.onFailure(error)
        }
    }
}
