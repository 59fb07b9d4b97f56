/*
 * Drives the recording_card_sdk Flutter method channel through the Dart helper under Robolectric,
 * against a RecordingCard put in BLE range at MAC with a folder that holds one 3-second silent
 * WAV. Before each test, initialize starts CheckDevServer on a free port as the licence API and
 * calls the channel's initialize. The channel's own connect is refused by that server, so every
 * test that needs a link goes through connect(), which calls RecordingCardSdk directly. The tests
 * then check channel results, error tuples and the events recorded in dart.received, and release
 * closes the SDK and the card's hotspot.
 */
package com.prirotia.recording_card_sdk

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import com.prirotia.recording.card.lib.RecordingCardSdk
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer
import io.flutter.dart.Dart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CheckDevServer
import standin.RecordingCard
import java.io.File

/** The recording_card_sdk channel against the stand-in card over BLE; connected behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class RecordingCardSdkPluginTest {
    /**
     * Gives each test its own folder for the card's files and the firmware image, and deletes it
     * afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart
    private lateinit var card: RecordingCard
    /**
     * This is the only file on the card. The tests compare its name, byte contents and size
     * against what the channel reports.
     */
    private lateinit var recording: File

    @Before
    fun initialize() {
        dart = Dart()
        val folder = tmp.newFolder("card")
        // The timestamp in the name is what queryRecordingFiles reports as createdAt, and the 3
        // seconds of silence become durationSeconds 3.
        recording = File(folder, "REC_20250102030405.wav").also { RecordingCard.writeSilence(it, 3) }
        card = RecordingCard.putInRange(context, MAC, folder)
        // Listening starts before initialize, so events from the first call are also recorded in
        // dart.received.
        dart.listen(EVENTS)
        // Port 0 makes the server choose a free port, and its return value is the base URL for the
        // licence requests.
        val init = call("initialize", mapOf("appKey" to "k", "signKey" to "s", "apiBaseUrl" to CheckDevServer.start(0)))
        assertEquals(true, (init as Map<*, *>)["success"])
    }

    @After
    fun release() {
        call("release")
        // The hotspot is closed after the SDK is released, so a hotspot left on by the Wi-Fi test
        // does not carry into the next test.
        card.closeHotspot()
    }

    /**
     * Returns the call's success value for direct comparison. failure uses await instead, whose
     * outcome is a list tagged "error".
     */
    private fun call(method: String, args: Any? = null, ms: Long = 3000) = dart.call(CHANNEL, method, args).value(ms)

    private fun map(method: String, args: Any? = null, ms: Long = 3000) = call(method, args, ms) as Map<*, *>

    /** The error a call ends with: [code, message]. */
    private fun failure(method: String, args: Any? = null, ms: Long = 3000): List<*> =
        (dart.call(CHANNEL, method, args).await(ms) as List<*>).also { assertEquals("error", it[0]) }.drop(1)

    /** Behind the licence check: the SDK's own ungated connect. */
    private fun connect() {
        // The 200 ms pass lets the BLE link come up before currentState is checked.
        RecordingCardSdk.connect(ConnectionTarget(TransportType.BLE, macAddress = MAC))
        Dart.pass(200)
        assertEquals("CONNECTED", call("currentState"))
    }

    @Test
    fun licenceServerRefusesConnectAndCommandsWithoutCardFail() {
        assertEquals(true, call("isInitialized"))
        // This channel answers startScan with UNSUPPORTED, while stopScan still succeeds with
        // null.
        assertEquals("UNSUPPORTED", failure("startScan")[0])
        assertEquals(null, call("stopScan"))
        // The dash-separated address fails at once with SDK_ERROR. The colon form is accepted and
        // answered straight away with state IDLE, before the licence check has run.
        assertEquals("SDK_ERROR", failure("connect", mapOf("macAddress" to "0A-1B-2C-3D-4E-5F"))[0])
        assertEquals(mapOf("macAddress" to MAC, "state" to "IDLE"), call("connect", mapOf("macAddress" to MAC)))
        // This lets the token request reach CheckDevServer and its refusal come back as an error
        // event.
        Dart.pass(500)
        assertTrue(CheckDevServer.REQUESTS.contains("/api/auth/getAccessToken"))
        assertTrue(dart.received.any { it.contains("\"type\":\"error\"") && it.contains("ApiAuthenticationException: getAccessToken refused") })
        assertEquals("IDLE", call("currentState"))
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(MAC)
        // No GATT was opened for the device, so the refusal stops the connect before any Bluetooth
        // work.
        assertTrue(shadowOf(device).bluetoothGatts.isEmpty())
        // Without a link, a command fails at the write step, both as the call's error and as an
        // error event.
        assertTrue(failure("queryBatteryLevel")[1].toString().contains("write characteristic unavailable"))
        assertTrue(dart.received.any { it.contains("\"type\":\"error\"") && it.contains("write characteristic unavailable") })
        // disconnect succeeds and moves the state to DISCONNECTED even though no link was ever
        // made.
        assertEquals(null, call("disconnect"))
        assertEquals("DISCONNECTED", call("currentState"))
    }

    @Test
    fun queriesAnswerFromTheCardsState() {
        connect()
        assertTrue(dart.received.any { it.contains("{\"state\":\"CONNECTED\"}") })
        assertEquals("V1.0.0", map("queryDeviceVersion")["version"])
        assertEquals(100, map("queryBatteryLevel")["batteryLevel"])
        assertEquals("NONE", map("queryRecordState")["state"])
        // usedKilobytes is the file size rounded up to whole KiB. For example, 1025 bytes gives
        // (1025 + 1023) / 1024 = 2.
        assertEquals((recording.length() + 1023) / 1024, map("queryDiskUsage")["usedKilobytes"])
        assertEquals(true, map("syncDeviceTime")["success"])
        // The time-sync reply is also seen as a BLE_NOTIFY event, with payload bytes e5 01.
        assertTrue(dart.received.any { it.contains("BLE_NOTIFY") && it.contains("\"payloadHex\":\"e501\"") })
    }

    @Test
    fun lowercaseMacConnects() {
        // The SDK accepts the MAC address in lowercase as well.
        RecordingCardSdk.connect(ConnectionTarget(TransportType.BLE, macAddress = MAC.lowercase()))
        Dart.pass(200)
        assertEquals("CONNECTED", call("currentState"))
    }

    @Test
    fun busyWriteFailsTheCommand() {
        connect()
        val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(MAC)
        // The last GATT opened for the card is made to refuse writes as busy. That status surfaces
        // in the command's error message as code=201.
        shadowOf(shadowOf(device).bluetoothGatts.last()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        assertTrue(failure("queryBatteryLevel")[1].toString().contains("code=201"))
    }

    @Test
    fun settingsLastSetAreReported() {
        connect()
        // Noise reduction starts off, and each query reports the value last set.
        assertEquals(false, map("queryNoiseReductionMode")["enabled"])
        map("setNoiseReductionMode", mapOf("enabled" to true))
        assertEquals(true, map("queryNoiseReductionMode")["enabled"])
        assertEquals(true, map("setUdiskMode", mapOf("enabled" to true))["enabled"])
        assertEquals(true, map("queryUdiskMode")["enabled"])
        // setUdiskMode with no enabled argument fails with SDK_ERROR.
        assertEquals("SDK_ERROR", failure("setUdiskMode")[0])
    }

    @Test
    fun filesAreListedDownloadedAndDeleted() {
        connect()
        val files = map("queryRecordingFiles")["files"]
        assertEquals(listOf(mapOf("fileName" to recording.name, "durationSeconds" to 3, "createdAt" to "2025-01-02 03:04:05")), files)
        val bytes = call("downloadRecordingFileByBle", mapOf("fileName" to recording.name)) as ByteArray
        assertArrayEquals(recording.readBytes(), bytes)
        // The BLE download emits progress events, and the last one reaches 100.
        assertTrue(dart.received.any { it.contains("\"state\":\"progress\"") && it.contains("\"progress\":100") })
        assertEquals(recording.name, map("deleteRecordingFile", mapOf("fileName" to recording.name))["fileName"])
        assertFalse(recording.exists())
        // After deletion, a second delete fails and a BLE download of the same name is rejected by
        // the card.
        assertTrue(failure("deleteRecordingFile", mapOf("fileName" to recording.name))[1].toString().contains("failed"))
        assertTrue(failure("downloadRecordingFileByBle", mapOf("fileName" to recording.name))[1].toString().contains("rejected"))
    }

    @Test
    fun recordingGoesThroughItsStates() {
        connect()
        // Pausing with no recording in progress fails.
        assertEquals("SDK_ERROR", failure("pauseRecording")[0])
        assertEquals("RECORDING", map("startNewRecording", mapOf("position" to 0))["state"])
        // Waiting 1.1 s between start and stop is what makes stopDurationSeconds equal 1.
        Dart.pass(1100)
        assertEquals("PAUSED", map("pauseRecording")["state"])
        assertEquals("RECORDING", map("resumeRecording")["state"])
        val stop = map("stopRecording")
        assertEquals(1L, stop["stopDurationSeconds"])
        // The stop result names the new file, which now exists in the card's folder.
        assertTrue(File(card.folder, stop["stopFileName"] as String).isFile)
        assertEquals("NONE", map("queryRecordState")["state"])
    }

    @Test
    fun wifiHotspotCarriesADownload() {
        connect()
        val wifi = map("controlWifi", mapOf("enabled" to true))
        assertEquals(true, wifi["success"])
        // Enabling Wi-Fi turns on the card's hotspot, and the socket then connects to its port on
        // loopback.
        assertTrue(card.hotspotOn())
        var socket: Any? = null
        RecordingCardSdk.connectHotspotSocket("127.0.0.1", card.hotspotPort(), 3000L, object : WifiSocketConnectCallback {
            override fun onSuccess(host: String, port: Int) { socket = "$host:$port" }
            override fun onFailure(error: Throwable) { socket = error }
        })
        // Polls up to 100 times at 20 ms, which is about 2 s, for either callback to fire.
        for (i in 0 until 100) if (socket == null) Dart.pass(20)
        assertEquals("127.0.0.1:${card.hotspotPort()}", socket)
        val bytes = call("downloadRecordingFileByWifi", mapOf("fileName" to recording.name)) as ByteArray
        assertArrayEquals(recording.readBytes(), bytes)
        // Disabling reports requestedEnable false and turns the card's hotspot off.
        assertEquals(false, map("controlWifi", mapOf("enabled" to false))["requestedEnable"])
        assertFalse(card.hotspotOn())
    }

    @Test
    fun otaUpgradeIsFetchedAndVerified() {
        connect()
        // The SSID ends with the last two MAC octets: 4E:5F becomes RecCard_4E5F.
        assertEquals(map("requestOtaHotspotInfo")["ssid"], "RecCard_4E5F")
        // The file holds 3000 bytes counting 0 to 255 over and over. The V1.1.0 in its name is the
        // version that verifyOtaUpgrade later expects.
        val firmware = tmp.newFile("card_V1.1.0.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val server = OtaSingleFileHttpServer(0, firmware).apply { start(5000, false) }
        try {
            val base = "http://127.0.0.1:${server.listeningPort}/"
            // An unknown path on the server gives a result string with success=false. The real
            // firmware file gives success=true.
            assertTrue((map("sendOtaUpgradeCommand", mapOf("url" to base + "missing.bin"))["result"] as String).contains("success=false"))
            assertTrue((map("sendOtaUpgradeCommand", mapOf("url" to base + firmware.name))["result"] as String).contains("success=true"))
        } finally {
            // The server stops in finally, even when an assertion fails.
            server.stop()
        }
        assertTrue((map("verifyOtaUpgrade", mapOf("targetVersion" to "V1.1.0"))["result"] as String).contains("success=true"))
        // Without targetVersion, verification fails with "targetVersion is empty".
        assertTrue(failure("verifyOtaUpgrade")[1].toString().contains("targetVersion is empty"))
    }

    companion object {
        /**
         * The address uses colons and uppercase hex, the form the channel's connect accepts.
         */
        const val MAC = "0A:1B:2C:3D:4E:5F"
        const val CHANNEL = "recording_card_sdk"
        const val EVENTS = "recording_card_sdk/events"
    }
}
