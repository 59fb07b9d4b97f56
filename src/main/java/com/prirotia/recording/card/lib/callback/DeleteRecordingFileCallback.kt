/*
 * Reports the outcome of deleting a recording file, as a parsed result on success or the error on
 * failure.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.DeleteRecordingFileResult

interface DeleteRecordingFileCallback {
    fun onSuccess(result: DeleteRecordingFileResult)

    fun onFailure(throwable: Throwable)
}
