/*
 * Reports the outcome of a record state query as a parsed result or as the error that stopped it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.RecordStateQueryResult

interface RecordStateQueryCallback {
    fun onSuccess(result: RecordStateQueryResult)
    fun onFailure(throwable: Throwable)
}
