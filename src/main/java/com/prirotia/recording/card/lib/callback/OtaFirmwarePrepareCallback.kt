/*
 * Reports the outcome of OTA firmware preparation as a parsed result or as the error that stopped
 * it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaFirmwarePrepareResult

interface OtaFirmwarePrepareCallback {
    fun onSuccess(result: OtaFirmwarePrepareResult)
    fun onFailure(throwable: Throwable)
}
