/*
 * Refuses every connection and command through listener callbacks instead of throwing. connect
 * reports FAILED and then an UnsupportedOperationException, sendCommand reports only the error,
 * and disconnect just reports DISCONNECTED.
 */
package com.prirotia.recording.card.lib.core

import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.protocol.RecordingCommand

class NoOpRecordingCardConnector : BaseRecordingCardConnector() {

    override fun connect(target: ConnectionTarget) {
        // FAILED is dispatched before the error, so the listener sees the state change first.
        dispatchState(ConnectionState.FAILED)
        dispatchError(
            UnsupportedOperationException(
                "No connector implementation installed. Provide a RecordingCardConnector when initializing the SDK.",
            )
        )
    }

    override fun disconnect() {
        dispatchState(ConnectionState.DISCONNECTED)
    }

    override fun sendCommand(command: RecordingCommand) {
        dispatchError(
            UnsupportedOperationException(
                "sendCommand is unavailable because no connector implementation is installed.",
            )
        )
    }
}
