/*
 * Receives raw bytes from the socket and then its disconnect, whose cause may be null.
 */
package com.prirotia.recording.card.lib.callback

interface WifiSocketDataListener {
    fun onSocketDataReceived(data: ByteArray)
    fun onSocketDisconnected(cause: Throwable?)
}
