/*
 * Adapts a device version query into an OTA verify result: the reported version, trimmed of
 * surrounding whitespace, is compared for exact equality with the expected string, and query
 * errors pass straight through.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeVerifyCallback
import com.prirotia.recording.card.lib.model.DeviceVersionQueryResult
import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult

class VersionQueryCallback(
    private val callback: OtaUpgradeVerifyCallback,
    private val expected: String
) : DeviceVersionQueryCallback {
    override fun onSuccess(result: DeviceVersionQueryResult) {
        callback.onSuccess(
            OtaUpgradeVerifyResult(
                success = result.version.trim() == expected,
                targetVersion = expected,
                deviceVersion = result.version.trim()
            )
        )
    }

    override fun onFailure(throwable: Throwable) {
        callback.onFailure(throwable)
    }
}
