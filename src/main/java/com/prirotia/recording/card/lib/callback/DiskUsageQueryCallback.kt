/*
 * Reports the outcome of a disk usage query as a parsed result or as the error that stopped it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.DiskUsageQueryResult

interface DiskUsageQueryCallback {
    fun onSuccess(result: DiskUsageQueryResult)
    fun onFailure(throwable: Throwable)
}
