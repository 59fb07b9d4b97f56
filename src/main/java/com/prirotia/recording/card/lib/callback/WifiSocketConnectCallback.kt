/*
 * Reports a successful socket connection with its host and port, or the error from connecting.
 */
package com.prirotia.recording.card.lib.callback

interface WifiSocketConnectCallback {
    fun onSuccess(
        host: String,
        port: Int,
    )

    fun onFailure(throwable: Throwable)
}
