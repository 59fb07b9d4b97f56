package com.prirotia.recording.card.lib

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.WifiSocketDataListener
import com.prirotia.recording.card.lib.core.RecordingCardConnector
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer
import java.io.File
import java.net.Socket

/**
 * The constructor is private, so instances can only be created from inside this class. In the
 * nested result classes rawPayload is a ByteArray, so the generated equals and hashCode compare it
 * by reference: two results holding identical bytes are not equal.
 */
class RecordingCardSdk private constructor() {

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
     */
    class SdkRuntime(
        context: Context,
        config: RecordingCardConfig,
        connector: RecordingCardConnector,
        listener: RecordingCardListener? = null,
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
        // Only context, config and connector lack defaults. A fresh runtime therefore starts with
        // no listener, no request in flight, and no OTA or hotspot state. The constructor
        // parameters are not properties themselves; each one is stored in a property here.
        val context: Context = context
        val config: RecordingCardConfig = config
        val connector: RecordingCardConnector = connector
        var listener: RecordingCardListener? = listener
        // This has no constructor value. Reading it before the first assignment throws
        // UninitializedPropertyAccessException.
        lateinit var internalListener: RecordingCardListener
        // This is private and typed as Any, so only this class can reach it. The default linked
        // set keeps insertion order and ignores a listener added twice. The default is built anew
        // for each instance. A set passed in is kept as the same object, not copied, so the
        // caller's later changes show up here.
        private val extraListeners: MutableSet<Any> = extraListeners
        // The same set rules as extraListeners apply, but this set is public.
        val wifiSocketDataListeners: MutableSet<WifiSocketDataListener> =
            wifiSocketDataListeners

        var authSession: CloudAuthSession? = authSession
        // Each pending slot holds at most one request of its kind. Assigning a new one drops this
        // runtime's reference to the previous one.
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
        var pendingStreamingCapture: PendingStreamingCapture? =
            pendingStreamingCapture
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
        var hotspotSocket: Socket? =
            hotspotSocket
        var hotspotSocketReadThread: Thread? =
            hotspotSocketReadThread
        var hotspotSocketClosing: Boolean = hotspotSocketClosing
        var hotspotSocketHost: String? =
            hotspotSocketHost
        // Null means no port is stored; the nullable type keeps that apart from port 0.
        var hotspotSocketPort: Int? =
            hotspotSocketPort
        var lastRecordingMode: RecordingMode? =
            lastRecordingMode
    }
}
