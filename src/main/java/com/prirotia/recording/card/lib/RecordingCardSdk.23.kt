package com.prirotia.recording.card.lib

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.prirotia.recording.card.lib.callback.BleConnectionStateListener
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.WifiSocketDataListener
import com.prirotia.recording.card.lib.core.RecordingCardConnector
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer
import java.io.File
import java.net.Socket

/**
 * Kotlin object, so there is a single instance per class loader and any state it holds is shared
 * by every caller.
 */
object RecordingCardSdk {

    /**
     * rawPayload is a ByteArray, so the generated equals and hashCode compare it by reference, not
     * by content. Two results with equal bytes are therefore not equal.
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
     * mode is nullable here, unlike the switch result, so callers must handle a query result with
     * no mode.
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
     * Each request kind has a single nullable pending slot, so at most one outstanding request of
     * each kind can be tracked at a time.
     */
    class SdkRuntime(
        val appContext: Context,
        val config: RecordingCardConfig,
        val connector: RecordingCardConnector,
        var listener: RecordingCardListener?,
        val connectionStateListeners: MutableSet<BleConnectionStateListener>,
        val wifiSocketDataListeners: MutableSet<WifiSocketDataListener>,
        var authSession: CloudAuthSession?,
        var pendingRecordStateQuery: PendingRecordStateQuery?,
        var pendingRecordControl: PendingRecordControl?,
        var pendingRecordingFileListQuery: PendingRecordingFileListQuery?,
        var pendingDeleteRecordingFile: PendingDeleteRecordingFile?,
        var pendingBatteryLevelQuery: PendingBatteryLevelQuery?,
        var pendingDeviceVersionQuery: PendingDeviceVersionQuery?,
        var pendingNoiseReductionMode: PendingNoiseReductionMode?,
        var pendingRecordingGain: PendingRecordingGain?,
        var pendingUdiskMode: PendingUdiskMode?,
        var pendingSyncTime: PendingSyncTime?,
        var pendingDiskUsageQuery: PendingDiskUsageQuery?,
        var pendingRecordingModeSwitch: PendingRecordingModeSwitch?,
        var pendingRecordingModeQuery: PendingRecordingModeQuery?,
        var pendingWifiControl: PendingWifiControl?,
        var pendingOtaOpenWifi: PendingOtaOpenWifi?,
        var pendingOtaStartUpgrade: PendingOtaStartUpgrade?,
        var pendingWifiFileDownload: PendingWifiFileDownload?,
        var pendingBleFileDownload: PendingBleFileDownload?,
        var pendingStreamingCapture: PendingStreamingCapture?,
        var latestWifiOpenInfo: WifiControlParseResult?,
        var otaFirmwareFile: File?,
        var otaTargetVersion: String?,
        var otaHotspotSsid: String?,
        var otaUpgradeUrl: String?,
        var otaHttpServer: OtaSingleFileHttpServer?,
        var otaNetworkCallback: ConnectivityManager.NetworkCallback?,
        var otaBoundNetwork: Network?,
        var hotspotSocket: Socket?,
        var hotspotSocketReadThread: Thread?,
        var hotspotSocketClosing: Boolean,
        var hotspotSocketHost: String?,
        var hotspotSocketPort: Int?,
        var lastRecordingMode: RecordingMode?,
    ) {
        // Not set by the constructor. Reading it before assignment throws
        // UninitializedPropertyAccessException.
        lateinit var internalListener: RecordingCardListener
    }

}
