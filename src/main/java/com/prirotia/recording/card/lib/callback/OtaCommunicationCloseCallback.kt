/*
 * Reports the outcome of closing OTA communication, as a parsed result on success or the error on
 * failure.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.OtaCommunicationCloseResult

interface OtaCommunicationCloseCallback {
    fun onSuccess(result: OtaCommunicationCloseResult)
    fun onFailure(throwable: Throwable)
}
