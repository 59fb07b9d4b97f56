/*
 * Reports the outcome of a record control command as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.RecordControlResult

interface RecordControlCallback {
    fun onSuccess(result: RecordControlResult)
    fun onFailure(throwable: Throwable)
}
