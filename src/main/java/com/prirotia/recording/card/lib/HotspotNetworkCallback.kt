/*
 * Waits for Android to attach a requested network. onAvailable records the network and releases
 * the latch, while onUnavailable records an error and releases it.
 */
package com.prirotia.recording.card.lib

import android.net.ConnectivityManager
import android.net.Network

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class HotspotNetworkCallback(
    private val attachedNetwork: Ref.ObjectRef<Network?>,
    private val latch: CountDownLatch,
    private val error: Ref.ObjectRef<Throwable?>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        attachedNetwork.element = network
        latch.countDown()
    }

    override fun onLost(network: Network) {
        // Losses of other networks are ignored, and a loss before any network was recorded does
        // nothing; only loss of the recorded network sets an error and releases the latch.
        if (attachedNetwork.element == network) {
            error.element = IllegalStateException("connect hotspot failed: network lost")
            latch.countDown()
        }
    }

    override fun onUnavailable() {
        error.element = IllegalStateException("connect hotspot failed: onUnavailable")
        latch.countDown()
    }
}
