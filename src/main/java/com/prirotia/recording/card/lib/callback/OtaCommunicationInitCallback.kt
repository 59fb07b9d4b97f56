/*
 * Reports the outcome of opening OTA communication, as a parsed result on success or the error on
 * failure.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaCommunicationInitResult

interface OtaCommunicationInitCallback {
    fun onSuccess(result: OtaCommunicationInitResult)
    fun onFailure(throwable: Throwable)
}
