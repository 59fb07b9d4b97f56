/*
 * Reports whether closing the Wi-Fi socket succeeded or failed with an error.
 */
package com.prirotia.recording.card.lib.callback

interface WifiSocketCloseCallback {
    fun onSuccess()
    fun onFailure(throwable: Throwable)
}
