/*
 * Handles the device's reply to the OTA start command. A rejected reply fails the flow under step
 * E7 with its status code. An accepted one reports VERIFY and schedules version verification on
 * the main handler after the delay.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeStartCallback
import com.prirotia.recording.card.lib.model.OtaUpgradeStartResult

class OtaStartResultCallback(
    private val callback: OtaFlowCallback,
    private val verifyDelayMillis: Long
) : OtaUpgradeStartCallback {
    override fun onSuccess(result: OtaUpgradeStartResult) {
        if (!result.success) {
            callback.onFailure(
                "E7",
                IllegalStateException("ota start rejected status=${result.statusCode}"),
                RecordingCardSdk.otaSessionState
            )
            // Returning here keeps a rejected start from also scheduling verification.
            return
        }
        callback.onStep("VERIFY", "wait and verify version")
        // Give the device time to reboot into the new firmware before checking its version
        RecordingCardSdk.mainHandler.postDelayed(
            {
                // Verification runs on the main handler's thread with a verify callback wrapping
                // the same flow callback.
                RecordingCardSdk.verifyOtaUpgrade(callback = OtaVerifyResultCallback(callback))
            },
            verifyDelayMillis.coerceAtLeast(0L)
        )
    }

    override fun onFailure(throwable: Throwable) {
        callback.onFailure("E7", throwable, RecordingCardSdk.otaSessionState)
    }
}
