/*
 * Turns a socket-connect callback into values a blocked caller can read: success stores the host
 * and port as one pair, failure stores the throwable, and either releases the shared latch.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class ConnectHotspotSocketCallback(
    private val output: Ref.ObjectRef<Pair<String, Int>?>,
    private val latch: CountDownLatch,
    private val error: Ref.ObjectRef<Throwable?>
) : WifiSocketConnectCallback {
    override fun onSuccess(host: String, port: Int) {
        output.element = host to port
        latch.countDown()
    }

    override fun onFailure(throwable: Throwable) {
        error.element = throwable
        latch.countDown()
    }
}
