/*
 * Simulates a connection without any transport. connect records the target and reports CONNECTING,
 * then CONNECTED. Each command sent while connected comes back at once as a successful response
 * with the same request id and payload.
 */
package com.prirotia.recording.card.lib.core

import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import com.prirotia.recording.card.lib.protocol.RecordingResponse

class LoopbackRecordingCardConnector : BaseRecordingCardConnector() {

    private var lastTarget: ConnectionTarget? = null

    override fun connect(target: ConnectionTarget) {
        requireInitialized()
        lastTarget = target
        dispatchState(ConnectionState.CONNECTING)
        // Both states are dispatched synchronously, so the listener gets two callbacks before
        // connect returns.
        dispatchState(ConnectionState.CONNECTED)
    }

    override fun disconnect() {
        lastTarget = null
        dispatchState(ConnectionState.DISCONNECTED)
    }

    override fun sendCommand(command: RecordingCommand) {
        // Any state other than CONNECTED, such as after disconnect or release, turns the command
        // into an error callback instead of a thrown exception.
        if (currentState != ConnectionState.CONNECTED) {
            dispatchError(
                IllegalStateException(
                    "Loopback connector is not connected. Call connect(...) first.",
                )
            )
            return
        }
        val targetName = lastTarget?.transport ?: "unknown"
        dispatchResponse(
            RecordingResponse(
                requestId = command.requestId,
                success = true,
                code = 0,
                message = "Loopback response from $targetName",
                payload = command.payload,
            )
        )
    }
}
