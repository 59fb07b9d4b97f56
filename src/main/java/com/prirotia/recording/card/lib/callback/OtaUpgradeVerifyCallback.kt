/*
 * Reports the outcome of OTA upgrade verification as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult

interface OtaUpgradeVerifyCallback {
    fun onSuccess(result: OtaUpgradeVerifyResult)
    fun onFailure(throwable: Throwable)
}
