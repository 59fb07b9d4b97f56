/*
 * Reports the outcome of a recording mode query as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.RecordingModeQueryResult

interface RecordingModeQueryCallback {
    fun onSuccess(result: RecordingModeQueryResult)
    fun onFailure(throwable: Throwable)
}
