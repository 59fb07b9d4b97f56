/*
 * Reports the outcome of a device version query as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.DeviceVersionQueryResult

interface DeviceVersionQueryCallback {
    fun onSuccess(result: DeviceVersionQueryResult)
    fun onFailure(throwable: Throwable)
}
