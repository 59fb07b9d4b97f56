/*
 * Reports the outcome of a recording mode switch, as a parsed result on success or the error on
 * failure.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.RecordingModeSwitchResult

interface RecordingModeSwitchCallback {
    fun onSuccess(result: RecordingModeSwitchResult)
    fun onFailure(throwable: Throwable)
}
