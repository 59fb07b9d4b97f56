/*
 * Reports the outcome of a noise reduction mode request as a parsed result or as an error.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.NoiseReductionModeResult

interface NoiseReductionModeCallback {
    fun onSuccess(result: NoiseReductionModeResult)
    fun onFailure(throwable: Throwable)
}
