/*
 * Sits between the connector and the SDK runtime, passing each connection event through the SDK's
 * internal handlers and then to the app's own listener. Every response is offered to each handler
 * in a fixed order, and each handler decides for itself whether the response concerns it. Every
 * error first aborts streaming capture and clears each kind of pending request with that
 * throwable, before the app listener hears of it.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.protocol.RecordingResponse

internal class InternalRecordingCardListener(
    private val runtime: RecordingCardSdk.SdkRuntime
) : RecordingCardListener {
    override fun onStateChanged(state: ConnectionState) {
        // The app listener sees the new state before the SDK dispatches it internally; the
        // listener is nullable, so with none set only the internal dispatch runs.
        runtime.listener?.onStateChanged(state)
        RecordingCardSdk.dispatchConnectionState(runtime, state)
    }

    override fun onResponse(response: RecordingResponse) {
        // Every handler is called unconditionally, so nothing here stops later handlers from also
        // seeing a response an earlier one already used.
        RecordingCardSdk.handleRealtimeStreamingAudioPayload(runtime, response)
        RecordingCardSdk.handleRecordStateResponse(runtime, response)
        RecordingCardSdk.handleRecordControlResponse(runtime, response)
        RecordingCardSdk.handleRecordingFileListResponse(runtime, response)
        RecordingCardSdk.handleDeleteRecordingFileResponse(runtime, response)
        RecordingCardSdk.handleBatteryLevelResponse(runtime, response)
        RecordingCardSdk.handleDeviceVersionResponse(runtime, response)
        RecordingCardSdk.handleNoiseReductionModeResponse(runtime, response)
        RecordingCardSdk.handleRecordingGainResponse(runtime, response)
        RecordingCardSdk.handleUdiskModeResponse(runtime, response)
        RecordingCardSdk.handleSyncTimeResponse(runtime, response)
        RecordingCardSdk.handleDiskUsageResponse(runtime, response)
        RecordingCardSdk.handleRecordingModeSwitchResponse(runtime, response)
        RecordingCardSdk.handleRecordingModeQueryResponse(runtime, response)
        RecordingCardSdk.handleWifiControlResponse(runtime, response)
        RecordingCardSdk.handleOtaOpenWifiResponse(runtime, response)
        RecordingCardSdk.handleOtaStartUpgradeResponse(runtime, response)
        RecordingCardSdk.handleBleFileDownloadResponse(runtime, response)
        // The app listener gets the raw response last, after every internal handler has run.
        runtime.listener?.onResponse(response)
    }

    override fun onError(throwable: Throwable) {
        // Capture is aborted first, with the error message in the reason text; a null message
        // shows up as the text null in that string.
        RecordingCardSdk.abortStreamingCapture(runtime, "connector onError: ${throwable.message}")
        // Each response kind handled in onResponse has a matching clear call here, so a new
        // request kind needs an entry in both lists.
        RecordingCardSdk.clearPendingRecordStateQuery(runtime, throwable)
        RecordingCardSdk.clearPendingRecordControl(runtime, throwable)
        RecordingCardSdk.clearPendingRecordingFileListQuery(runtime, throwable)
        RecordingCardSdk.clearPendingDeleteRecordingFile(runtime, throwable)
        RecordingCardSdk.clearPendingBatteryLevelQuery(runtime, throwable)
        RecordingCardSdk.clearPendingDeviceVersionQuery(runtime, throwable)
        RecordingCardSdk.clearPendingNoiseReductionMode(runtime, throwable)
        RecordingCardSdk.clearPendingRecordingGain(runtime, throwable)
        RecordingCardSdk.clearPendingUdiskMode(runtime, throwable)
        RecordingCardSdk.clearPendingSyncTime(runtime, throwable)
        RecordingCardSdk.clearPendingDiskUsageQuery(runtime, throwable)
        RecordingCardSdk.clearPendingRecordingModeSwitch(runtime, throwable)
        RecordingCardSdk.clearPendingRecordingModeQuery(runtime, throwable)
        RecordingCardSdk.clearPendingWifiControl(runtime, throwable)
        RecordingCardSdk.clearPendingOtaOpenWifi(runtime, throwable)
        RecordingCardSdk.clearPendingOtaStartUpgrade(runtime, throwable)
        RecordingCardSdk.clearPendingBleFileDownload(runtime, throwable)
        // The app listener is told last, once all pending internal state has been cleared.
        runtime.listener?.onError(throwable)
    }
}
