/*
 * Defines the calls a connector must accept. It is initialized with a context and config and given
 * a listener for results, then connected to a target and sent commands, and finally released.
 * currentState exposes the latest state.
 */
package com.prirotia.recording.card.lib.core

import android.content.Context
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.protocol.RecordingCommand

/**
 * Transport-specific implementation layer.
 */
interface RecordingCardConnector {
    val currentState: ConnectionState

    fun initialize(context: Context, config: RecordingCardConfig)

    fun setListener(listener: RecordingCardListener?)

    fun connect(target: ConnectionTarget)

    fun disconnect()

    fun sendCommand(command: RecordingCommand)

    fun release()
}
