/*
 * Reports the outcome of starting an OTA upgrade as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaUpgradeStartResult

interface OtaUpgradeStartCallback {
    fun onSuccess(result: OtaUpgradeStartResult)
    fun onFailure(throwable: Throwable)
}
