package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.RecordStateQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingFileListCallback
import com.prirotia.recording.card.lib.callback.RecordingGainCallback
import com.prirotia.recording.card.lib.callback.RecordingModeQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingModeSwitchCallback
import com.prirotia.recording.card.lib.model.RecordingFileInfo
import com.prirotia.recording.card.lib.model.RecordingMode

/**
 * A single process-wide instance; the holder types below are internal, so code outside this module
 * cannot reach them.
 */
object RecordingCardSdk {

    // Holder types that keep pending device queries, their callbacks, timeouts and collected payloads.
    internal data class PendingRecordStateQuery(
        val callback: RecordStateQueryCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

    /**
     * As a data class, equals and hashCode include the mutable lists and latestSourceMessage, so
     * both change as payloads arrive; such an object should not be used as a hash key.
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
     * requestedGain is nullable, so readers must handle its absence.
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

    internal data class PendingRecordingModeSwitch(
        val mode: RecordingMode,
        val callback: RecordingModeSwitchCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf(),
    )

}
