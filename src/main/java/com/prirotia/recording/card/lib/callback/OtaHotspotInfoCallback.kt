/*
 * Reports the outcome of an OTA hotspot info request as a parsed result or as the error that
 * stopped it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaHotspotInfoResult

interface OtaHotspotInfoCallback {
    fun onSuccess(result: OtaHotspotInfoResult)
    fun onFailure(throwable: Throwable)
}
