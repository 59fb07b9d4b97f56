/*
 * Reports the outcome of a U-disk mode request as a parsed result or as an error.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.UdiskModeResult

interface UdiskModeCallback {
    fun onSuccess(result: UdiskModeResult)
    fun onFailure(throwable: Throwable)
}
