package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.DiskUsageQueryCallback
import com.prirotia.recording.card.lib.callback.NoiseReductionModeCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeStartCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.model.RecordControlAction

// Nested holder types that keep a pending callback, its timeout task and the payloads observed while waiting.
object RecordingCardSdk {
    /**
     * Each instance gets a fresh list from the default argument, so no two pending entries share
     * observed payloads; the holders below work the same way.
     */
    data class PendingDeviceVersionQuery(
        val callback: DeviceVersionQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    /**
     * As data classes, equals and hashCode include the list contents, so both change whenever a
     * payload is appended.
     */
    data class PendingDiskUsageQuery(
        val callback: DiskUsageQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    /**
     * requestedMode may be null, so an entry can exist without a requested mode.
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

    data class PendingOtaStartUpgrade(
        val callback: OtaUpgradeStartCallback,
        val timeoutRunnable: Runnable,
        val requestedUrl: String,
        val observedPayloads: MutableList<String> = ArrayList(),
    )

    data class PendingRecordControl(
        val action: RecordControlAction,
        val callback: RecordControlCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = ArrayList(),
    )
}
