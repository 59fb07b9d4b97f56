package com.prirotia.recording.card.lib

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.FileProvider
import com.prirotia.recording.card.lib.callback.DeleteRecordingFileCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback
import com.prirotia.recording.card.lib.exception.DeleteRecordingFileTimeoutException
import com.prirotia.recording.card.lib.exception.RecordControlTimeoutException
import com.prirotia.recording.card.lib.exception.WifiControlTimeoutException
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.jvm.internal.Ref

object RecordingCardSdk {
    @Volatile
    private var runtime: SdkRuntime? = null
    /**
     * Bound to the main looper, so every callback posted here runs on the UI thread.
     */
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Background body of [connectHotspotSocket]: waits for the hotspot network, then retries the
     * TCP connect until the deadline and reports success on the main thread.
     */
    private fun connectHotspotSocketAttempt(
        timeoutMillis: Long,
        runtime: SdkRuntime,
        host: String,
        port: Int,
        callback: WifiSocketConnectCallback,
    ) {
        val deadlineMillis = System.currentTimeMillis() + timeoutMillis
        awaitWifiHotspotReady(runtime, deadlineMillis)
        awaitLocalNetworkOnHotspot(deadlineMillis, hotspotIpv4Prefix(host))

        // An already open hotspot socket is reused instead of opening a second connection.
        val existing = synchronized(this) { runtime.hotspotSocket }
        if (existing != null && existing.isConnected && !existing.isClosed) {
            mainHandler.post {
                callback.onSuccess(host, port)
            }
            return
        }

        var attempts = 0
        var lastError: Throwable? = null
        while (System.currentTimeMillis() < deadlineMillis) {
            attempts += 1
            val socket = Socket()
            try {
                // Clamped to at least 1 ms because Socket.connect treats a timeout of 0 as "wait
                // forever".
                val remainingMs = (deadlineMillis - System.currentTimeMillis()).coerceAtLeast(1L)
                // Each attempt is capped at 1500 ms so a hung SYN leaves time for further retries
                // before the deadline.
                val attemptTimeoutMs = minOf(1500L, remainingMs).toInt()
                socket.connect(InetSocketAddress(host, port), attemptTimeoutMs)
                socket.keepAlive = true
                socket.tcpNoDelay = true
                // The socket is published under the lock, and the closing flag is reset, before
                // the read loop starts, so the loop and any closer see a consistent state.
                synchronized(this) {
                    runtime.hotspotSocketClosing = false
                    runtime.hotspotSocket = socket
                    runtime.hotspotSocketHost = host
                    runtime.hotspotSocketPort = port
                }
                startHotspotSocketReadLoop(runtime, socket, host, port)
                mainHandler.post {
                    callback.onSuccess(host, port)
                }
                return
            } catch (error: Throwable) {
                lastError = error
                // A failed socket is closed before the next attempt so descriptors do not leak
                // across retries.
                runCatching { socket.close() }
            }

            val now = System.currentTimeMillis()
            if (now >= deadlineMillis) {
                break
            }
            // Never sleeps past the deadline; for example, 100 ms remaining gives a 100 ms sleep.
            val sleepMs = minOf(250L, deadlineMillis - now)
            Thread.sleep(sleepMs)
        }

        // lastError is null when the network waits used up the whole deadline and no attempt ran,
        // so "-" is reported.
        val cause = lastError?.message ?: "-"
        throw IllegalStateException(
            "failed to connect socket $host:$port within ${timeoutMillis}ms (attempts=$attempts, last=$cause)",
            lastError,
        )
    }

    private fun connectHotspotSocketBlocking(
        host: String,
        port: Int,
        timeoutMillis: Long,
    ): Pair<String, Int> {
        val latch = CountDownLatch(1)
        val resultRef = Ref.ObjectRef<Pair<String, Int>>()
        val errorRef = Ref.ObjectRef<Throwable?>()
        connectHotspotSocket(
            host,
            port,
            timeoutMillis,
            object : WifiSocketConnectCallback {
                override fun onSuccess(host: String, port: Int) {
                    resultRef.element = host to port
                    latch.countDown()
                }

                override fun onFailure(error: Throwable) {
                    errorRef.element = error
                    latch.countDown()
                }
            },
        )
        // Waits one second beyond the connect timeout so the background attempt can report its
        // own, more specific error before this generic timeout fires.
        val completed = latch.await(timeoutMillis + 1000L, TimeUnit.MILLISECONDS)
        if (!completed) {
            throw IllegalStateException("connect hotspot socket timeout after ${timeoutMillis}ms")
        }
        errorRef.element?.let { throw it }
        return resultRef.element ?: throw IllegalStateException("connect hotspot socket failed")
    }

    /** Error path of [connectSdk]: forwards the failure to the registered listener. */
    private fun onConnectSdkError(runtime: SdkRuntime, error: Throwable) {
        runtime.listener?.onError(error)
    }

    /** Verifies the device before opening the connection for [connectSdk]. */
    private fun connectSdkAndVerify(runtime: SdkRuntime, deviceBluetoothName: String, target: ConnectionTarget) {
        verifyDeviceBeforeConnect(runtime, deviceBluetoothName)
        connect(target)
    }

    private fun controlRecording(
        action: RecordControlAction,
        timeoutMillis: Long,
        callback: RecordControlCallback,
        startPosition: Int? = null,
    ) {
        require(timeoutMillis > 0L) { "timeoutMillis must be greater than 0." }
        val effectiveTimeoutMillis = if (action == RecordControlAction.STOP) {
            // STOP always gets at least 20 s; a 5000 ms request waits 20000 ms.
            timeoutMillis.coerceAtLeast(20000L)
        } else {
            timeoutMillis
        }
        val currentRuntime = requireRuntime()
        // Only one record control may be pending, so the previous caller is failed before this one
        // is registered.
        clearPendingRecordControl(
            currentRuntime,
            IllegalStateException("A previous record control call was replaced by a new one."),
        )

        val timeout = Runnable {
            val pending = synchronized(this) {
                // Returns without reporting if the SDK runtime was replaced or another call took
                // over the pending slot; identity checks keep a stale timeout from failing a newer
                // callback.
                if (runtime !== currentRuntime) {
                    return@Runnable
                }
                val pendingRecord = currentRuntime.pendingRecordControl
                if (pendingRecord == null || pendingRecord.callback !== callback) {
                    return@Runnable
                }
                currentRuntime.pendingRecordControl = null
                pendingRecord
            }
            // The callback runs outside the lock, after the pending entry was removed, so it is
            // reported at most once by this path.
            val observed = pending.observedPayloads.joinToString(prefix = "[", postfix = "]")
            callback.onFailure(
                RecordControlTimeoutException(
                    "record control timeout action=$action after ${effectiveTimeoutMillis}ms, observed=$observed",
                ),
            )
        }

        // Registered before the command is sent so a reply arriving at once can find the pending
        // entry.
        synchronized(this) {
            currentRuntime.pendingRecordControl = PendingRecordControl(action, callback, timeout)
        }

        mainHandler.postDelayed(timeout, effectiveTimeoutMillis)

        // START_NEW sends opcode 1 with a 16-bit start position; the other actions send opcode 2 and the action value.
        val payload = when (action) {
            // The start position is sent big-endian in its low 16 bits; for example, 300 gives [1,
            // 0x01, 0x2C], and null sends 0.
            RecordControlAction.START_NEW -> byteArrayOf(
                1,
                (startPosition ?: 0).shr(8).and(0xFF).toByte(),
                (startPosition ?: 0).and(0xFF).toByte(),
            )

            RecordControlAction.STOP,
            RecordControlAction.CONTINUE,
            RecordControlAction.START,
            RecordControlAction.PAUSE,
                -> byteArrayOf(
                2,
                action.protocolValue.toByte(),
            )
        }

        // A send failure is reported through the pending entry, so the callback receives the error
        // rather than the caller.
        runCatching {
            currentRuntime.connector.sendCommand(
                RecordingCommand(
                    "control_record_${protocolName(action)}",
                    "control-record-${protocolName(action)}-${System.currentTimeMillis()}",
                    payload,
                ),
            )
        }.onFailure { error ->
            clearPendingRecordControl(currentRuntime, error)
        }
    }

    private fun controlWifiTimeout(
        callback: WifiControlCallback,
        timeoutMillis: Long,
        currentRuntime: SdkRuntime,
    ) {
        val pending = synchronized(this) {
            if (runtime !== currentRuntime) {
                // This return leaves controlWifiTimeout itself, because synchronized takes an
                // inline lambda.
                return
            }
            val pendingWifi = currentRuntime.pendingWifiControl
            if (pendingWifi == null || pendingWifi.callback !== callback) {
                return
            }
            currentRuntime.pendingWifiControl = null
            pendingWifi
        }
        callback.onFailure(
            WifiControlTimeoutException(
                "controlWifi timeout after ${timeoutMillis}ms, enable=${pending.requestedEnable}, observed=${pending.observedPayloads.joinToString(prefix = "[", postfix = "]")}",
            ),
        )
    }

    private fun copyStreamToFile(input: InputStream, outputFile: File): Long {
        input.use { source ->
            FileOutputStream(outputFile, false).use { output ->
                val buffer = ByteArray(8192)
                var copied = 0L
                while (true) {
                    val read = source.read(buffer)
                    // read returns -1 at end of stream; 0 cannot occur with a non-empty buffer.
                    if (read <= 0) {
                        break
                    }
                    output.write(buffer, 0, read)
                    copied += read.toLong()
                }
                output.flush()
                return copied
            }
        }
    }

    private fun createInternalListener(runtime: SdkRuntime): RecordingCardListener {
        return object : RecordingCardListener {
            override fun onError(error: Throwable) {
                runtime.listener?.onError(error)
            }
        }
    }

    private fun createShareUriString(appContext: Context, file: File): String? {
        // The authority must match the FileProvider declared in the manifest; a file outside its
        // configured paths makes getUriForFile throw, which yields null.
        val authority = "${appContext.packageName}.fileprovider"
        return runCatching {
            FileProvider.getUriForFile(appContext, authority, file).toString()
        }.getOrNull()
    }

    /**
     * Returns the first non-loopback IPv4 address of any active interface, in enumeration order,
     * or null when none exists or enumeration fails.
     */
    private fun currentLocalIpv4Address(): String? {
        return runCatching {
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .filter { networkInterface ->
                    networkInterface.isUp && !networkInterface.isLoopback
                }
                .flatMap { networkInterface ->
                    networkInterface.inetAddresses?.toList().orEmpty()
                }
                .firstOrNull { address ->
                    address is Inet4Address && !address.isLoopbackAddress
                }
                ?.hostAddress
        }.getOrNull()
    }

    /** Decrypts an "iv:cipherText" Base64 pair with the AES-GCM device check key. */
    private fun decryptCachePayload(cipherText: String): String {
        val parts = cipherText.split(':')
        require(parts.size == 2) { "invalid cache cipher format" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val key = getOrCreateCheckDevKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit GCM tag is checked in doFinal, which throws if the text was altered or the
        // key differs.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    private fun deleteRecordingFileTimeout(
        callback: DeleteRecordingFileCallback,
        timeoutMillis: Long,
        currentRuntime: SdkRuntime,
    ) {
        val pending = synchronized(this) {
            if (runtime !== currentRuntime) {
                return
            }
            val pendingDelete = currentRuntime.pendingDeleteRecordingFile
            if (pendingDelete == null || pendingDelete.callback !== callback) {
                return
            }
            currentRuntime.pendingDeleteRecordingFile = null
            pendingDelete
        }
        callback.onFailure(
            DeleteRecordingFileTimeoutException(
                "deleteRecordingFile timeout after ${timeoutMillis}ms, fileName=${pending.fileName}, observed=${pending.observedPayloads.joinToString(prefix = "[", postfix = "]")}",
            ),
        )
    }

    internal fun dispatchConnectionState(runtime: SdkRuntime, state: ConnectionState) {
        // The unlocked emptiness check is only a fast path; the locked snapshot below is what gets
        // dispatched, so listeners may change during delivery.
        if (runtime.connectionStateListeners.isEmpty()) {
            return
        }
        val receivers = synchronized(this) {
            runtime.connectionStateListeners.toList()
        }
        if (receivers.isEmpty()) {
            return
        }
        mainHandler.post {
            receivers.forEach { listener ->
                notifyConnectionStateListener(listener, state)
            }
        }
    }

    private fun dispatchHotspotSocketData(runtime: SdkRuntime, payload: ByteArray) {
        val receivers = synchronized(this) {
            runtime.wifiSocketDataListeners.toList()
        }
        if (receivers.isEmpty()) {
            return
        }
        mainHandler.post {
            receivers.forEach { listener ->
                // A failing listener must not keep the others from receiving the data.
                runCatching {
                    // Each listener receives its own copy, so one listener changing the array
                    // cannot affect the others.
                    listener.onSocketDataReceived(payload.copyOf())
                }
            }
        }
    }
}
