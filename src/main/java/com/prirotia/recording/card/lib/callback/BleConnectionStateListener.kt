/*
 * Observes BLE connection changes: each method defaults to a no-op, so implementers override only
 * the events they need.
 */
package com.prirotia.recording.card.lib.callback

import com.prirotia.recording.card.lib.model.ConnectionState

interface BleConnectionStateListener {
    fun onStateChanged(state: ConnectionState) = Unit

    fun onConnected() = Unit

    fun onDisconnected() = Unit
}
