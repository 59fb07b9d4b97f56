/*
 * Reports the outcome of a Wi-Fi control command as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.WifiControlResult

interface WifiControlCallback {
    fun onSuccess(result: WifiControlResult)
    fun onFailure(throwable: Throwable)
}
