package com.prirotia.recording.card.lib

import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.OtaCommunicationCloseCallback
import com.prirotia.recording.card.lib.callback.OtaCommunicationInitCallback
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.callback.WifiSocketCloseCallback
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback
import com.prirotia.recording.card.lib.model.OtaCommunicationCloseResult
import com.prirotia.recording.card.lib.model.OtaCommunicationInitResult
import com.prirotia.recording.card.lib.model.WifiControlResult
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

object RecordingCardSdk {
    /**
     * Success results are posted here, so they are delivered on the main thread. Failure helpers
     * call back on whatever thread they run on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    enum class WifiControlFrameKind {
        INFO,
        ACK
    }

    /**
     * Bridges the async controlWifi call to a blocking wait. Either outcome fills its ref and
     * releases the one-shot latch.
     */
    private class CloseOtaHotspotWifiCallback(
        private val resultRef: Ref.ObjectRef<WifiControlResult>,
        private val errorRef: Ref.ObjectRef<Throwable>,
        private val latch: CountDownLatch
    ) : WifiControlCallback {
        override fun onSuccess(result: WifiControlResult) {
            resultRef.element = result
            latch.countDown()
        }

        override fun onFailure(error: Throwable) {
            errorRef.element = error
            latch.countDown()
        }
    }

    private fun clearPendingOtaOpenWifi(
        target: SdkRuntime,
        error: Throwable?
    ) {
        // Take and null the pending request under the lock so only one path can complete it.
        // Cancelling the timeout stops a late timeout from firing for a request that is already
        // gone. The callback runs outside the lock.
        val pending = synchronized(this) {
            val value = target.pendingOtaOpenWifi
            if (value != null) {
                target.pendingOtaOpenWifi = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        // A null error clears the request without notifying anyone. It is used when the request
        // has already been answered by other means.
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingOtaStartUpgrade(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingOtaStartUpgrade
            if (value != null) {
                target.pendingOtaStartUpgrade = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingRecordControl(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingRecordControl
            if (value != null) {
                target.pendingRecordControl = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingRecordStateQuery(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingRecordStateQuery
            if (value != null) {
                target.pendingRecordStateQuery = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingRecordingFileListQuery(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingRecordingFileListQuery
            if (value != null) {
                target.pendingRecordingFileListQuery = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
                // This query also has a settle runnable, and it must be cancelled along with the
                // timeout.
                mainHandler.removeCallbacks(value.settleRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingRecordingGain(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingRecordingGain
            if (value != null) {
                target.pendingRecordingGain = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingRecordingModeQuery(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingRecordingModeQuery
            if (value != null) {
                target.pendingRecordingModeQuery = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingRecordingModeSwitch(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingRecordingModeSwitch
            if (value != null) {
                target.pendingRecordingModeSwitch = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingSyncTime(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingSyncTime
            if (value != null) {
                target.pendingSyncTime = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingUdiskMode(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingUdiskMode
            if (value != null) {
                target.pendingUdiskMode = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingWifiControl(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingWifiControl
            if (value != null) {
                target.pendingWifiControl = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        if (error != null) {
            pending.callback.onFailure(error)
        }
    }

    private fun clearPendingWifiFileDownload(
        target: SdkRuntime,
        error: Throwable?
    ) {
        val pending = synchronized(this) {
            val value = target.pendingWifiFileDownload
            if (value != null) {
                target.pendingWifiFileDownload = null
                mainHandler.removeCallbacks(value.timeoutRunnable)
            }
            value
        }
        if (pending == null) {
            return
        }
        // The download output is finished as unsuccessful even when error is null, so a silent
        // clear still closes it. Only a non-null error reaches the callback, together with a
        // partial result.
        finishWifiDownloadOutput(pending, success = false)
        if (error != null) {
            pending.callback.onFailure(
                error = error,
                result = pending.toResult(
                    appContext = target.appContext,
                    completed = false,
                    mp3Bytes = null,
                    errorMessage = error.message
                )
            )
        }
    }

    private fun closeHotspotSocketAndNotify(target: SdkRuntime, callback: WifiSocketCloseCallback?) {
        closeHotspotSocketInternal(target, notifyListeners = true, cause = null)
        // The callback is posted only after teardown and the disconnect notification have
        // finished.
        mainHandler.post { callback?.onSuccess() }
    }

    private fun closeHotspotSocketFailed(callback: WifiSocketCloseCallback?, error: Throwable) {
        callback?.onFailure(error)
    }

    /**
     * Local teardown runs first and always completes before the Wi-Fi close command is sent. A
     * rejected or timed-out close throws only after the HTTP server, network binding, socket and
     * upgrade URL are already cleared.
     */
    private fun closeOtaHotspotAndSocketBody(
        target: SdkRuntime,
        runWifiCloseCheck: Boolean,
        timeoutMillis: Long,
        callback: OtaCommunicationCloseCallback
    ) {
        val connectivityManager = target.appContext.getSystemService(ConnectivityManager::class.java)
        closeOtaHttpServer(target)
        if (connectivityManager != null) {
            cleanupOtaNetworkBinding(target, connectivityManager)
        }
        closeHotspotSocketInternal(target, notifyListeners = true, cause = null)
        synchronized(this) {
            target.otaUpgradeUrl = null
        }
        // Without the Wi-Fi close check, success is reported as soon as local cleanup is done, and
        // no command is sent.
        if (!runWifiCloseCheck) {
            mainHandler.post {
                callback.onSuccess(
                    OtaCommunicationCloseResult(
                        cleanupFinished = true,
                        wifiCloseAttempted = false,
                        wifiCloseAckPayload = null
                    )
                )
            }
            return
        }

        val latch = CountDownLatch(1)
        val resultRef = Ref.ObjectRef<WifiControlResult>()
        val errorRef = Ref.ObjectRef<Throwable>()
        controlWifi(
            enable = false,
            timeoutMillis = timeoutMillis,
            callback = CloseOtaHotspotWifiCallback(
                resultRef = resultRef,
                errorRef = errorRef,
                latch = latch
            )
        )
        // Wait a second past the control timeout so controlWifi's own timeout can report through
        // errorRef first. This blocks the calling thread for up to timeoutMillis + 1000 ms.
        latch.await(timeoutMillis + 1_000, TimeUnit.MILLISECONDS)
        errorRef.element?.let { throw it }
        // No result and no error means neither callback arrived within the wait, so it is reported
        // as a timeout.
        val result = resultRef.element
            ?: throw IllegalStateException("close ota hotspot timeout after ${timeoutMillis}ms")
        if (!result.success) {
            throw IllegalStateException("close ota hotspot rejected, payload=${toHexString(result.rawPayload)}")
        }
        mainHandler.post {
            callback.onSuccess(
                OtaCommunicationCloseResult(
                    cleanupFinished = true,
                    wifiCloseAttempted = true,
                    wifiCloseAckPayload = result.rawPayload
                )
            )
        }
    }

    private fun closeOtaHotspotFailed(callback: OtaCommunicationCloseCallback, error: Throwable) {
        callback.onFailure(error)
    }

    private fun closeOtaHttpServer(target: SdkRuntime) {
        // Swap the server out under the lock and stop it outside. Stop failures are ignored so
        // teardown continues.
        val server = synchronized(this) {
            target.otaHttpServer.also { target.otaHttpServer = null }
        }
        runCatching { server?.stop() }
    }

    /**
     * Fields are taken and nulled under the lock, but close() and listener calls run outside it.
     * hotspotSocketClosing stays true for the whole teardown and is reset only at the end.
     */
    private fun closeHotspotSocketInternal(target: SdkRuntime, notifyListeners: Boolean, cause: Throwable?) {
        val socket: Socket?
        val wasConnected: Boolean
        synchronized(this) {
            socket = target.hotspotSocket
            // A read thread without a socket still counts as connected, so listeners hear about a
            // half-open session too.
            wasConnected = socket != null || target.hotspotSocketReadThread != null
            target.hotspotSocketClosing = true
            target.hotspotSocket = null
            target.hotspotSocketReadThread = null
            target.hotspotSocketHost = null
            target.hotspotSocketPort = null
        }
        runCatching { socket?.close() }
        // Any in-flight download always fails here. When no cause is given, a generic
        // socket-closed error is used.
        clearPendingWifiFileDownload(
            target,
            cause ?: IllegalStateException("wifi socket closed")
        )
        if (notifyListeners && wasConnected) {
            notifyHotspotSocketDisconnected(target, cause)
        }
        synchronized(this) {
            target.hotspotSocketClosing = false
        }
    }

    private fun connectHotspotSocketFailed(callback: WifiSocketConnectCallback, error: Throwable) {
        callback.onFailure(error)
    }

    private fun connectHotspotFailed(callback: OtaCommunicationInitCallback, error: Throwable) {
        callback.onFailure(error)
    }

    private fun connectHotspotAndInitCommunicationBody(
        target: SdkRuntime,
        ssid: String,
        password: String,
        timeoutMillis: Long,
        connectSocket: Boolean,
        socketHost: String,
        socketPort: Int,
        httpPort: Int,
        callback: OtaCommunicationInitCallback
    ) {
        // Precondition: prepareOtaFirmware must have stored a firmware file. Without it nothing is
        // torn down or requested.
        val firmwareFile = synchronized(this) { target.otaFirmwareFile }
            ?: throw IllegalStateException("firmware not prepared, call prepareOtaFirmware first")
        val connectivityManager = target.appContext.getSystemService(ConnectivityManager::class.java)
            ?: throw IllegalStateException("connectivity manager unavailable")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException("connectHotspotAndInitCommunication requires Android 10+")
        }
        // Drop any previous server and network binding before requesting a new hotspot, so old
        // state cannot linger on the new network.
        closeOtaHttpServer(target)
        cleanupOtaNetworkBinding(target, connectivityManager)
        val network = requestHotspotNetwork(target, connectivityManager, ssid, password, timeoutMillis)
        // Binding the process routes later sockets, including the hotspot socket below, over the
        // hotspot network rather than the default one.
        connectivityManager.bindProcessToNetwork(network)
        synchronized(this) {
            target.otaBoundNetwork = network
            // Record the connection details as a synthetic INFO frame with an empty payload, as if
            // the device had reported them.
            target.latestWifiOpenInfo = WifiControlParseResult(
                WifiControlFrameKind.INFO,
                true,
                ByteArray(0),
                ssid = ssid,
                password = password,
                host = socketHost,
                port = socketPort
            )
        }
        if (connectSocket) {
            connectHotspotSocketBlocking(socketHost, socketPort, timeoutMillis)
        }
        val server = OtaSingleFileHttpServer(httpPort, firmwareFile)
        server.start(5000, false)
        // Prefer the address on the hotspot network, fall back to any local IPv4 address
        val localIp = localIpv4ForNetwork(connectivityManager, network) ?: currentLocalIpv4Address()
        // The server is stored only once a usable address exists. Otherwise it is stopped, so a
        // failed init never leaves it registered.
        if (localIp != null && !localIp.isBlank()) {
            val upgradeUrl = "http://$localIp:$httpPort/${firmwareFile.name}"
            synchronized(this) {
                target.otaHttpServer = server
                target.otaUpgradeUrl = upgradeUrl
                target.otaHotspotSsid = ssid
            }
            mainHandler.post {
                callback.onSuccess(OtaCommunicationInitResult(ssid, socketHost, socketPort, localIp, upgradeUrl))
            }
            return
        }
        runCatching { server.stop() }
        throw IllegalStateException("cannot resolve local ip on hotspot network")
    }

}
