/*
 * Reports the outcome of a recording file list request as a parsed result or as the error that
 * stopped it.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.RecordingFileListResult

interface RecordingFileListCallback {
    fun onSuccess(result: RecordingFileListResult)
    fun onFailure(throwable: Throwable)
}
