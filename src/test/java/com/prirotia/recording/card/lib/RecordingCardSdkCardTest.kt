/*
 * Drives the RecordingCardSdk singleton directly against a RecordingCard put in range at MAC, with
 * a CheckDevServer URL as apiBaseUrl and a real BLE connector. Before each test the card is
 * connected and stateListener has recorded the states so far; after it the SDK is released and the
 * card's hotspot closed, because the singleton outlives each test. Asynchronous calls go through
 * wait, which passes time in 10 ms steps until a callback puts a result or a Throwable into its
 * box; the typed helpers cast that result, so a failure surfaces as a cast error or a failed
 * assertion.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.BleConnectionStateListener
import com.prirotia.recording.card.lib.callback.OtaCommunicationCloseCallback
import com.prirotia.recording.card.lib.callback.OtaCommunicationInitCallback
import com.prirotia.recording.card.lib.callback.OtaFirmwarePrepareCallback
import com.prirotia.recording.card.lib.callback.OtaFlowCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.RecordingGainCallback
import com.prirotia.recording.card.lib.callback.RecordingModeQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingModeSwitchCallback
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.callback.WifiSocketCloseCallback
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback
import com.prirotia.recording.card.lib.callback.WifiSocketDataListener
import com.prirotia.recording.card.lib.core.RealBleRecordingCardConnector
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.OtaCommunicationCloseResult
import com.prirotia.recording.card.lib.model.OtaCommunicationInitResult
import com.prirotia.recording.card.lib.model.OtaFirmwarePrepareResult
import com.prirotia.recording.card.lib.model.OtaHotspotInfoResult
import com.prirotia.recording.card.lib.model.OtaSessionState
import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult
import com.prirotia.recording.card.lib.model.RecordControlResult
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.RecordingGainResult
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.model.RecordingModeQueryResult
import com.prirotia.recording.card.lib.model.RecordingModeSwitchResult
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.model.WifiControlResult
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import androidx.core.content.FileProvider
import io.flutter.dart.Dart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standin.CheckDevServer
import standin.RecordingCard
import standin.ShadowHotspotConnectivityManager
import java.io.File
import java.net.ServerSocket

/** The SDK's calls that no channel reaches, on the stand-in card, connected behind the licence check. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspotConnectivityManager::class])
class RecordingCardSdkCardTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * An object, so its state is shared by all tests in the class, hence the release after each
     * test.
     */
    private val sdk = RecordingCardSdk
    private lateinit var card: RecordingCard
    private lateinit var firmware: File
    /**
     * Every connection state delivered to stateListener, in order.
     */
    private val states = mutableListOf<ConnectionState>()
    private val stateListener = object : BleConnectionStateListener {
        override fun onStateChanged(state: ConnectionState) { states += state }
    }

    @Before
    fun connect() {
        // FileProvider keeps the paths of the first app it served; each Robolectric test has an app dir of its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val folder = tmp.newFolder("card")
        // 5000 bytes, byte i being i * 7 truncated; the name carries the version V1.1.0 the tests
        // prepare it as.
        firmware = tmp.newFile("card_V1.1.0.bin").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
        card = RecordingCard.putInRange(context, MAC, folder)
        // start(0) gives the check server's base URL, used as the API base the SDK initialises
        // with.
        sdk.initialize(context, RecordingCardConfig(apiBaseUrl = CheckDevServer.start(0)), RealBleRecordingCardConnector())
        // With true, the list starts with IDLE, the state held before connecting.
        sdk.addConnectionStateListener(stateListener, true)
        sdk.connect(ConnectionTarget(TransportType.BLE, macAddress = MAC))
        // 200 ms lets the connection reach CONNECTED before the test body runs.
        Dart.pass(200)
    }

    @After
    fun release() {
        sdk.release()
        card.closeHotspot()
    }

    /** Starts a call and lets time pass until its callback reports; returns what it reported. */
    private fun wait(ms: Long = 5000, start: (MutableList<Any?>) -> Unit): Any? {
        // Filled by the callback; its first element is the result, or the Throwable of a failure.
        val box = mutableListOf<Any?>()
        start(box)
        // Runs ms / 10 iterations and passes time only while nothing has arrived: for 5000 ms, at
        // most 500 steps of 10 ms.
        for (t in 0 until ms step 10) if (box.isEmpty()) Dart.pass(10)
        assertTrue("no result within $ms ms", box.isNotEmpty())
        // Only the first report counts; later ones are ignored.
        return box[0]
    }

    private fun gain(box: MutableList<Any?>) = object : RecordingGainCallback {
        override fun onSuccess(result: RecordingGainResult) { box += result }
        override fun onFailure(throwable: Throwable) { box += throwable }
    }

    private fun prepared(box: MutableList<Any?>) = object : OtaFirmwarePrepareCallback {
        override fun onSuccess(result: OtaFirmwarePrepareResult) { box += result }
        override fun onFailure(throwable: Throwable) { box += throwable }
    }

    /**
     * The 3000 ms timeout is handed to the SDK; a failure arrives as a Throwable and breaks the
     * cast to WifiControlResult.
     */
    private fun wifi(enable: Boolean) = wait { box ->
        sdk.controlWifi(enable, 3000L, object : WifiControlCallback {
            override fun onSuccess(result: WifiControlResult) { box += result }
            override fun onFailure(throwable: Throwable) { box += throwable }
        })
    } as WifiControlResult

    private fun hotspotInfo() = wait { box ->
        sdk.requestOtaHotspotInfo(3000L, object : OtaHotspotInfoCallback {
            override fun onSuccess(result: OtaHotspotInfoResult) { box += result }
            override fun onFailure(throwable: Throwable) { box += throwable }
        })
    } as OtaHotspotInfoResult

    /**
     * The declared size is the file's real length, 5000, and the result must name the version
     * passed in.
     */
    private fun prepareFirmware() = assertEquals("V1.1.0", (wait { sdk.prepareOtaFirmware(firmware, "V1.1.0", firmware.length(), prepared(it)) } as OtaFirmwarePrepareResult).targetVersion)

    /**
     * Opens a socket on a system-chosen port and closes it, giving a port that was free at that
     * moment.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun gainIsQueriedAndSet() {
        // The card starts with gain 5; setting 9 is then read back.
        assertEquals(5, (wait { sdk.queryRecordingGain(3000L, gain(it)) } as RecordingGainResult).gain)
        assertTrue((wait { sdk.setRecordingGain(9, 3000L, gain(it)) } as RecordingGainResult).success)
        assertEquals(9, (wait { sdk.queryRecordingGain(3000L, gain(it)) } as RecordingGainResult).gain)
    }

    @Test
    fun streamingModeCapturesTheLiveAudio() {
        val query = { box: MutableList<Any?> ->
            sdk.queryRecordingMode(3000L, object : RecordingModeQueryCallback {
                override fun onSuccess(result: RecordingModeQueryResult) { box += result.mode }
                override fun onFailure(throwable: Throwable) { box += throwable }
            })
        }
        // The card starts in LOCAL mode and reports STREAMING after the switch.
        assertEquals(RecordingMode.LOCAL, wait(start = query))
        assertEquals(RecordingMode.STREAMING, (wait { box ->
            sdk.switchRecordingMode(RecordingMode.STREAMING, 3000L, object : RecordingModeSwitchCallback {
                override fun onSuccess(result: RecordingModeSwitchResult) { box += result }
                override fun onFailure(throwable: Throwable) { box += throwable }
            })
        } as RecordingModeSwitchResult).mode)
        assertEquals(RecordingMode.STREAMING, wait(start = query))
        val control = { box: MutableList<Any?> -> object : RecordControlCallback {
            override fun onSuccess(result: RecordControlResult) { box += result }
            override fun onFailure(throwable: Throwable) { box += throwable }
        } }
        // Recording 0 is started in streaming mode and runs for 1000 ms of passed time before it
        // is stopped.
        wait { sdk.startNewRecording(0, 3000L, control(it)) }
        Dart.pass(1000)
        val stop = wait { sdk.stopRecording(3000L, control(it)) } as RecordControlResult
        var shared: android.content.Intent? = null
        // Polls up to 300 times, passing 10 ms each, for the activity started after stopping; it
        // must be a chooser intent.
        for (t in 0 until 300) if (shared == null) shared = org.robolectric.Shadows.shadowOf(context).nextStartedActivity.also { Dart.pass(10) }
        assertEquals(android.content.Intent.ACTION_CHOOSER, shared?.action)
        // The stop result names the saved file, prefixed REC_.
        assertTrue(stop.stopFileName!!.startsWith("REC_"))
    }

    @Test
    fun stateListenersAndRawCommands() {
        // IDLE comes from registering with true; CONNECTING and CONNECTED from the connect in
        // setup.
        assertEquals(listOf(ConnectionState.IDLE, ConnectionState.CONNECTING, ConnectionState.CONNECTED), states)
        val responses = mutableListOf<String>()
        sdk.updateListener(object : RecordingCardListener {
            override fun onResponse(response: RecordingResponse) { responses += sdk.toHexString(response.payload) }
        })
        // A raw command with payload E1; the listener gets the card's reply as hex text, expected
        // to be E1 64.
        sdk.sendCommand(RecordingCommand("query_battery_level", payload = byteArrayOf(0xE1.toByte())))
        Dart.pass(100)
        assertTrue(responses.toString(), responses.contains("E1 64"))
        sdk.removeConnectionStateListener(stateListener)
        sdk.disconnect()
        sdk.addConnectionStateListener(stateListener, false)
        sdk.clearConnectionStateListeners()
        sdk.connect(ConnectionTarget(TransportType.BLE, macAddress = MAC))
        Dart.pass(200)
        // The removed listener misses the disconnect and reconnect, and the one added with false
        // is cleared before connecting, so the list stays at the first three states.
        assertEquals(3, states.size)
    }

    @Test
    fun hotspotSocketOpensAndCloses() {
        // Wi-Fi is enabled first, then a socket is opened on loopback at the card's hotspot port.
        assertTrue(wifi(true).success)
        var lost = false
        sdk.addWifiSocketDataListener(object : WifiSocketDataListener {
            override fun onSocketDataReceived(data: ByteArray) { }
            override fun onSocketDisconnected(cause: Throwable?) { lost = true }
        })
        assertEquals("127.0.0.1:${card.hotspotPort()}", wait { box ->
            sdk.connectHotspotSocket("127.0.0.1", card.hotspotPort(), 3000L, object : WifiSocketConnectCallback {
                override fun onSuccess(host: String, port: Int) { box += "$host:$port" }
                override fun onFailure(throwable: Throwable) { box += throwable }
            })
        })
        assertEquals("closed", wait { box ->
            sdk.closeHotspotSocket(object : WifiSocketCloseCallback {
                override fun onSuccess() { box += "closed" }
                override fun onFailure(throwable: Throwable) { box += throwable }
            })
        })
        // Closing the socket reaches data listeners as a disconnect.
        assertTrue(lost)
        sdk.clearWifiSocketDataListeners()
    }

    @Test
    fun firmwareIsPreparedFromAFileOrALoopbackUrl() {
        // Declaring 4999 bytes for the 5000-byte file fails with a size mismatch.
        assertTrue(wait { sdk.prepareOtaFirmware(firmware, "V1.1.0", 4999L, prepared(it)) }.toString().contains("size mismatch"))
        prepareFirmware()
        // Serves the firmware on a system-chosen loopback port; stopped in finally so a failed
        // check does not leave it running.
        val server = OtaSingleFileHttpServer(0, firmware).apply { start(5000, false) }
        try {
            val url = "http://127.0.0.1:${server.listeningPort}/${firmware.name}"
            val fetched = wait { sdk.prepareOtaFirmwareFromUrl(url, "fw.bin", "V1.2.0", firmware.length(), 3000L, prepared(it)) }
            // The fetched file must hold exactly the bytes served.
            assertArrayEquals(firmware.readBytes(), (fetched as OtaFirmwarePrepareResult).file.readBytes())
        } finally {
            server.stop()
        }
        // The session now describes the URL download, file fw.bin, size 5000 and version V1.2.0,
        // replacing the earlier file preparation.
        assertEquals(OtaSessionState("fw.bin", 5000L, "V1.2.0"), sdk.otaSessionState)
    }

    @Test
    fun otaUpgradeFlowRunsToTheVerifiedVersion() {
        prepareFirmware()
        val info = hotspotInfo()
        // The wrong password makes the call fail with a timeout within its 1000 ms limit.
        assertTrue(wait { box ->
            sdk.connectHotspotAndInitCommunication(info.ssid, "wrong-password", "127.0.0.1", card.hotspotPort(), true, freePort(), 1000L,
                object : OtaCommunicationInitCallback {
                    override fun onSuccess(result: OtaCommunicationInitResult) { box += result }
                    override fun onFailure(throwable: Throwable) { box += throwable }
                })
        }.toString().contains("timeout"))
        val steps = mutableListOf<String>()
        // The whole flow is given up to 15 seconds instead of the default 5.
        val result = wait(15_000) { box ->
            sdk.runOtaUpgradeFlow(0L, object : OtaFlowCallback {
                override fun onStep(step: String, message: String) { steps += step }
                override fun onSuccess(result: OtaUpgradeVerifyResult, state: OtaSessionState) { box += result }
                override fun onFailure(step: String, throwable: Throwable, state: OtaSessionState) { box += "$step: $throwable" }
            })
        }
        assertEquals(OtaUpgradeVerifyResult(true, "V1.1.0", "V1.1.0"), result)
        // The flow reports its steps in this order and verifies V1.1.0 against V1.1.0.
        assertEquals(listOf("E6", "CONNECT", "E7", "VERIFY"), steps)
        assertTrue(sdk.otaSessionState.socketConnected)
        val closed = wait { box ->
            sdk.closeOtaHotspotAndSocket(true, 3000L, object : OtaCommunicationCloseCallback {
                override fun onSuccess(result: OtaCommunicationCloseResult) { box += result }
                override fun onFailure(throwable: Throwable) { box += throwable }
            })
        } as OtaCommunicationCloseResult
        // Closing with true turns the card's hotspot off as well.
        assertTrue(closed.hotspotClosed)
        assertFalse(card.hotspotOn())
        sdk.cleanupOtaSession()
        // Cleanup clears the session, so no firmware file is named any more.
        assertNull(sdk.otaSessionState.firmwareFileName)
    }

    companion object {
        /**
         * The address the card is put in range at and connected to.
         */
        const val MAC = "0A:1B:2C:3D:4E:5F"
    }
}
