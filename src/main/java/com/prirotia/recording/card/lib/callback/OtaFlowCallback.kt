/*
 * Follows a multi-step OTA flow: onStep reports named steps and is a no-op by default, and the
 * flow ends in onSuccess with the verify result or in onFailure naming the failed step, each with
 * the session state.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaSessionState
import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult

interface OtaFlowCallback {
    fun onStep(step: String, message: String) = Unit

    fun onSuccess(result: OtaUpgradeVerifyResult, state: OtaSessionState)

    fun onFailure(step: String, throwable: Throwable, state: OtaSessionState)
}
