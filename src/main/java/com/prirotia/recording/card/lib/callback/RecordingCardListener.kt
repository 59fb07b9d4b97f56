/*
 * Receives connection state changes, protocol responses and errors; every method defaults to a
 * no-op, so implementers override only what they use.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.protocol.RecordingResponse

interface RecordingCardListener {
    fun onStateChanged(state: ConnectionState) = Unit

    fun onResponse(response: RecordingResponse) = Unit

    fun onError(throwable: Throwable) = Unit
}
