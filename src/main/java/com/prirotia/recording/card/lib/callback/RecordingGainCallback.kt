/*
 * Reports the outcome of a recording gain request as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.RecordingGainResult

interface RecordingGainCallback {
    fun onSuccess(result: RecordingGainResult)
    fun onFailure(throwable: Throwable)
}
