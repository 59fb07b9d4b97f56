/*
 * Last link of the OTA chain, turning the verification outcome into the flow callback's final
 * result. A successful result ends the flow with onSuccess. An unsuccessful one, or a thrown
 * error, ends it with onFailure under step VERIFY.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeVerifyCallback
import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult

class OtaVerifyResultCallback(
    private val callback: OtaFlowCallback
) : OtaUpgradeVerifyCallback {
    override fun onFailure(throwable: Throwable) {
        callback.onFailure("VERIFY", throwable, RecordingCardSdk.otaSessionState)
    }

    override fun onSuccess(result: OtaUpgradeVerifyResult) {
        if (result.success) {
            callback.onSuccess(result, RecordingCardSdk.otaSessionState)
        } else {
            // The message names both versions, e.g. target 1.2.0 and device 1.1.9, so the mismatch
            // is visible in the failure.
            callback.onFailure(
                "VERIFY",
                IllegalStateException(
                    "ota verify failed target=${result.targetVersion}, device=${result.deviceVersion}"
                ),
                RecordingCardSdk.otaSessionState
            )
        }
    }
}
