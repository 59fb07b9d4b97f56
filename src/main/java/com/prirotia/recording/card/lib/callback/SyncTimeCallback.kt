/*
 * Reports the outcome of a time sync as a parsed result or as an error.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.SyncTimeResult

interface SyncTimeCallback {
    fun onSuccess(result: SyncTimeResult)
    fun onFailure(throwable: Throwable)
}
