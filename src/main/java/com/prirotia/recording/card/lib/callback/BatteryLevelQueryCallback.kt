/*
 * Reports the outcome of a battery level query as a parsed result or as the error that ended it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.BatteryLevelQueryResult

interface BatteryLevelQueryCallback {
    fun onSuccess(result: BatteryLevelQueryResult)
    fun onFailure(throwable: Throwable)
}
