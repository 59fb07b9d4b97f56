package com.prirotia.recording.card.lib

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.BatteryLevelQueryCallback
import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.DiskUsageQueryCallback
import com.prirotia.recording.card.lib.callback.NoiseReductionModeCallback
import com.prirotia.recording.card.lib.callback.OtaFirmwarePrepareCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.RecordStateQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingFileListCallback
import com.prirotia.recording.card.lib.callback.RecordingGainCallback
import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.core.RecordingCardConnector
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.OtaFirmwarePrepareResult
import com.prirotia.recording.card.lib.model.OtaSessionState
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.SdkInitializeResult
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.io.File
import java.nio.charset.StandardCharsets

/**
 * Singleton entry point. All mutable state lives in one SdkRuntime, and re-initializing replaces
 * it as a whole. Writes to pending requests and OTA fields are guarded by this object's monitor.
 */
object RecordingCardSdk {

    /**
     * Volatile because isInitialized and requireRuntime read it without taking the lock that
     * initialize holds.
     */
    @Volatile
    private var runtime: SdkRuntime? = null
    /**
     * Timeout and finish tasks are posted here, so they run on the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun initialize(
        context: Context,
        config: RecordingCardConfig,
        connector: RecordingCardConnector
    ): SdkInitializeResult {
        // Taken before anything changes, so the result reports a re-initialization even when this
        // attempt fails.
        val reInitialized = runtime != null
        return runCatching {
            // Every pending callback of the old runtime is failed before its connector is
            // released, so no caller is left waiting on a connector that will never answer.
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
                // The OTA server, network binding and hotspot socket belong to the old runtime and
                // are closed before it is dropped.
                closeOtaHttpServer(previous)
                previous.appContext.getSystemService(ConnectivityManager::class.java)?.let { cm ->
                    cleanupOtaNetworkBinding(previous, cm)
                }
                closeHotspotSocketInternal(previous, true, null)
                // The old connector is released last, after nothing else in the old runtime needs
                // it.
                previous.connector.release()
            }
            val newRuntime = SdkRuntime(
                appContext = context.applicationContext,
                config = config,
                connector = connector
            )
            // The listener is built for this exact runtime before it is published, so events are
            // bound to the new state and not the replaced one.
            newRuntime.internalListener = createInternalListener(newRuntime)
            // Published before connector.initialize, so a failure there can be recognised below by
            // connector identity.
            runtime = newRuntime
            connector.initialize(context.applicationContext, config)
            // The listener is attached only after the connector has been initialized.
            connector.setListener(newRuntime.internalListener)
            SdkInitializeResult(
                success = true,
                message = if (reInitialized) "sdk re-initialized" else "sdk initialized",
                reInitialized = reInitialized
            )
        }.getOrElse { error ->
            val current = runtime
            // The connector is released and the runtime dropped only if this attempt got as far as
            // installing the new runtime. A failure during cleanup of the previous runtime leaves
            // `runtime` pointing at it.
            if (current?.connector === connector) {
                runCatching { connector.release() }
                runtime = null
            }
            SdkInitializeResult(
                success = false,
                message = error.message ?: "sdk initialize failed",
                reInitialized = reInitialized,
                error = error
            )
        }
    }

    fun isInitialized(): Boolean = runtime != null

    fun getCurrentState(): ConnectionState = requireRuntime().connector.getCurrentState()

    fun getConfig(): RecordingCardConfig = requireRuntime().config

    fun prepareOtaFirmware(
        file: File,
        targetVersion: String,
        expectedBytes: Long?,
        callback: OtaFirmwarePrepareCallback
    ) {
        // Every failure, including an uninitialized SDK and the checks below, goes to
        // callback.onFailure instead of being thrown.
        try {
            val runtime = requireRuntime()
            require(file.exists() && file.isFile) {
                "firmware file not exists: ${file.absolutePath}"
            }
            require(file.length() > 0L) {
                "firmware file is empty: ${file.absolutePath}"
            }
            // A null or non-positive expectedBytes skips the size check. For example,
            // expectedBytes = 1024 with a 1000-byte file fails with a size mismatch.
            if (expectedBytes != null && expectedBytes > 0L) {
                check(file.length() == expectedBytes) {
                    "firmware size mismatch expected=$expectedBytes actual=${file.length()}"
                }
            }
            // A new firmware always clears otaUpgradeUrl, so a URL set for an earlier firmware
            // does not stay in the session.
            synchronized(this) {
                runtime.otaFirmwareFile = file
                runtime.otaTargetVersion = targetVersion.trim()
                runtime.otaUpgradeUrl = null
            }
            callback.onSuccess(
                OtaFirmwarePrepareResult(
                    firmwareFile = file,
                    firmwareName = file.name,
                    targetVersion = targetVersion.trim(),
                    firmwareBytes = file.length()
                )
            )
        } catch (error: Throwable) {
            callback.onFailure(error)
        }
    }

    fun prepareOtaFirmwareFromUrl(
        fileUrl: String,
        fileName: String,
        targetVersion: String,
        expectedBytes: Long?,
        timeoutMillis: Long,
        callback: OtaFirmwarePrepareCallback
    ) {
        // Unlike prepareOtaFirmware, argument errors here are thrown to the caller synchronously.
        // Only download and storage errors reach the callback.
        val normalizedFileUrl = fileUrl.trim()
        val normalizedFileName = fileName.trim()
        require(normalizedFileUrl.isNotEmpty()) { "fileUrl must not be empty." }
        require(normalizedFileName.isNotEmpty()) { "fileName must not be empty." }
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        runAsync(errorCallback = callback::onFailure) {
            try {
                val firmwareFile = downloadHttpRecordFile(
                    runtime = runtime,
                    fileUrl = normalizedFileUrl,
                    fileName = normalizedFileName,
                    timeoutMs = timeoutMillis,
                    expectedBytes = expectedBytes
                )
                synchronized(this) {
                    runtime.otaFirmwareFile = firmwareFile
                    runtime.otaTargetVersion = targetVersion.trim()
                    runtime.otaUpgradeUrl = null
                }
                callback.onSuccess(
                    OtaFirmwarePrepareResult(
                        firmwareFile = firmwareFile,
                        firmwareName = firmwareFile.name,
                        targetVersion = targetVersion.trim(),
                        firmwareBytes = firmwareFile.length()
                    )
                )
            } catch (error: Throwable) {
                callback.onFailure(error)
            }
        }
    }

    fun downloadRecordingFileByWifi(
        fileName: String,
        timeoutMillis: Long,
        callback: WifiFileDownloadCallback
    ) {
        val normalizedFileName = fileName.trim()
        require(normalizedFileName.isNotEmpty()) { "fileName must not be empty." }
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }

        // The limit applies to the UTF-8 byte count, not to characters. For example, 100
        // characters of 3 bytes each make 300 bytes and are rejected.
        val fileNameBytes = normalizedFileName.toByteArray(StandardCharsets.UTF_8)
        require(fileNameBytes.size in 1..255) {
            "fileName UTF-8 byte length must be in range 1..255."
        }

        val runtime = requireRuntime()
        // Only one wifi download can be pending, and a new call fails the previous one.
        clearPendingWifiFileDownload(
            runtime = runtime,
            error = IllegalStateException("A previous wifi file download was replaced by a new one.")
        )
        // The check compares callback identity, so a timeout left over from a replaced download
        // does nothing once a different callback is pending.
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
        // Registered before the timeout is posted and before the command is sent, so a fast reply
        // or timeout always finds the pending entry.
        synchronized(this) {
            runtime.pendingWifiFileDownload = PendingWifiFileDownload(
                fileName = normalizedFileName,
                callback = callback,
                timeoutTask = timeoutTask,
                timeoutMs = timeoutMillis
            )
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)

        val payload = buildWifiFileDownloadCommand(fileNameBytes)
        // The send runs off the calling thread. Both a failure to start the task and a throw from
        // sendCommand fail the pending download.
        runAsync(
            errorCallback = { throwable ->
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

    fun getOtaSessionState(): OtaSessionState {
        val runtime = requireRuntime()
        // Read under the lock so the snapshot is consistent with concurrent prepare and hotspot
        // updates. With no firmware prepared, firmwareBytes is 0.
        return synchronized(this) {
            OtaSessionState(
                firmwareName = runtime.otaFirmwareFile?.name,
                firmwareBytes = runtime.otaFirmwareFile?.length() ?: 0L,
                targetVersion = runtime.otaTargetVersion,
                hotspotSsid = runtime.otaHotspotSsid,
                hotspotHost = runtime.latestWifiOpenInfo?.ip,
                hotspotPort = runtime.latestWifiOpenInfo?.port,
                upgradeUrl = runtime.otaUpgradeUrl,
                hotspotSocketConnected = runtime.hotspotSocket?.let { socket ->
                    socket.isConnected && !socket.isClosed
                } ?: false
            )
        }
    }

    fun pauseRecording(timeoutMillis: Long, callback: RecordControlCallback) {
        controlRecording(RecordControlAction.PAUSE, timeoutMillis, callback)
    }

    fun queryBatteryLevel(timeoutMillis: Long, callback: BatteryLevelQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        // One pending battery query at a time, and a new call fails the previous one with this
        // error.
        clearPendingBatteryLevelQuery(
            runtime,
            IllegalStateException("A previous queryBatteryLevel call was replaced by a new one.")
        )
        // This becomes a no-op if a different callback has since replaced this query.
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
        // Stored before posting the timeout and sending, so a reply arriving right after the send
        // is matched.
        synchronized(this) {
            runtime.pendingBatteryLevelQuery = PendingBatteryLevelQuery(callback, timeoutTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        // Sent on the calling thread. A send failure fails the query immediately instead of
        // waiting for the timeout.
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_battery_level",
                    "query-battery-level-${System.currentTimeMillis()}",
                    byteArrayOf(0xE1.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingBatteryLevelQuery(runtime, throwable)
        }
    }

    fun queryDeviceVersion(timeoutMillis: Long, callback: DeviceVersionQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        // Same single-pending, replace-on-new-call rule as queryBatteryLevel.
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
                    byteArrayOf(0xE3.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingDeviceVersionQuery(runtime, throwable)
        }
    }

    fun queryDiskUsage(timeoutMillis: Long, callback: DiskUsageQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        // Same single-pending, replace-on-new-call rule as queryBatteryLevel.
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
                    byteArrayOf(0xE8.toByte())
                )
            )
        }.onFailure { throwable ->
            clearPendingDiskUsageQuery(runtime, throwable)
        }
    }

    fun queryNoiseReductionMode(timeoutMillis: Long, callback: NoiseReductionModeCallback) {
        requestNoiseReductionMode(null, timeoutMillis, callback)
    }

    fun queryRecordState(timeoutMillis: Long, callback: RecordStateQueryCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        // Same single-pending, replace-on-new-call rule as queryBatteryLevel.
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

    fun queryRecordingFileList(timeoutMillis: Long, callback: RecordingFileListCallback) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val runtime = requireRuntime()
        clearPendingRecordingFileListQuery(
            runtime,
            IllegalStateException("A previous queryRecordingFileList call was replaced by a new one.")
        )
        // Delivers the collected file list once the device stops sending entries.
        val finishTask = Runnable {
            // The pending entry is taken and cleared under the lock before the callback runs. A
            // later timeout or a second finish then finds nothing and does nothing.
            val pending = synchronized(this) {
                runtime.pendingRecordingFileListQuery?.takeIf { it.callback === callback }
                    ?.also { runtime.pendingRecordingFileListQuery = null }
            } ?: return@Runnable
            // The overall timeout is cancelled once the list is delivered, so it cannot fail a
            // query that already succeeded.
            mainHandler.removeCallbacks(pending.timeoutTask)
            // A copy is handed out, so later changes to the internal collection do not reach the
            // caller.
            callback.onSuccess(pending.files.toList())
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
        // Both the finish task and the timeout task are kept with the pending query so either can
        // be cancelled when the other wins.
        synchronized(this) {
            runtime.pendingRecordingFileListQuery = PendingRecordingFileListQuery(callback, timeoutTask, finishTask)
        }
        mainHandler.postDelayed(timeoutTask, timeoutMillis)
        runCatching {
            runtime.connector.sendCommand(
                RecordingCommand(
                    "query_recording_file_list",
                    "query-recording-file-list-${System.currentTimeMillis()}",
                    byteArrayOf(3)
                )
            )
        }.onFailure { throwable ->
            clearPendingRecordingFileListQuery(runtime, throwable)
        }
    }

    fun queryRecordingGain(timeoutMillis: Long, callback: RecordingGainCallback) {
        requestRecordingGain(null, timeoutMillis, callback)
    }
}
