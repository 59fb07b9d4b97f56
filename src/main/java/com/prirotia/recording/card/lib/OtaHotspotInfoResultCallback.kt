/*
 * Receives hotspot credentials in the OTA chain: with the SSID and password in hand it reports
 * step CONNECT and asks the SDK to join the hotspot and start communication. The flow callback and
 * delay pass on to the next link.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.model.OtaHotspotInfoResult

class OtaHotspotInfoResultCallback(
    private val callback: OtaFlowCallback,
    private val verifyDelayMillis: Long
) : OtaHotspotInfoCallback {
    override fun onSuccess(result: OtaHotspotInfoResult) {
        callback.onStep("CONNECT", "connect hotspot and init communication")
        RecordingCardSdk.connectHotspotAndInitCommunication(
            ssid = result.ssid,
            password = result.password,
            callback = OtaCommunicationInitResultCallback(callback, verifyDelayMillis)
        )
    }

    override fun onFailure(throwable: Throwable) {
        // Failing to get hotspot info is reported under step E6 with the current OTA session
        // state.
        callback.onFailure("E6", throwable, RecordingCardSdk.otaSessionState)
    }
}
