/*
 * Middle link of the OTA chain: once communication over the hotspot is set up, it reports step E7
 * and sends the OTA URL from the result. It hands the same flow callback and verification delay to
 * the start-result callback.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.OtaCommunicationInitCallback
import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.model.OtaCommunicationInitResult

class OtaCommunicationInitResultCallback(
    private val callback: OtaFlowCallback,
    private val verifyDelayMillis: Long
) : OtaCommunicationInitCallback {
    override fun onSuccess(result: OtaCommunicationInitResult) {
        callback.onStep("E7", "send ota url")
        RecordingCardSdk.sendOtaUpgradeCommand(
            url = result.otaUrl,
            callback = OtaStartResultCallback(callback, verifyDelayMillis)
        )
    }

    override fun onFailure(throwable: Throwable) {
        // Failure here is reported under step CONNECT, together with the SDK's current OTA session
        // state.
        callback.onFailure("CONNECT", throwable, RecordingCardSdk.otaSessionState)
    }
}
