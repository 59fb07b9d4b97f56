package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.BatteryLevelQueryCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.core.BaseRecordingCardConnector
import com.prirotia.recording.card.lib.model.BatteryLevelQueryResult
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.RecordControlResult
import com.prirotia.recording.card.lib.model.RecordState
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.model.UdiskModeResult
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Device replies reach pending requests through the runtime's internal listener. */
@RunWith(RobolectricTestRunner::class)
class RecordingCardSdkRoutingTest {

    /** Like the BLE connector, every written command comes back first as a BLE_WRITE_ACK echo. */
    private class EchoingConnector : BaseRecordingCardConnector() {
        val sent = mutableListOf<String>()

        override fun connect(target: ConnectionTarget) = dispatchState(ConnectionState.CONNECTED)

        override fun disconnect() = dispatchState(ConnectionState.DISCONNECTED)

        override fun sendCommand(command: RecordingCommand) {
            sent += RecordingCardSdk.toHexString(command.payload)
            dispatchResponse(RecordingResponse(success = true, message = "BLE_WRITE_ACK:0000ffe3", payload = command.payload))
        }

        fun reply(vararg bytes: Int) = dispatchResponse(
            RecordingResponse(success = true, message = "BLE_NOTIFY:0000ffe2", payload = ByteArray(bytes.size) { bytes[it].toByte() })
        )
    }

    private val connector = EchoingConnector()
    private var result: Any? = null
    private var failure: Throwable? = null

    @Before
    fun setUp() {
        RecordingCardSdk.initialize(RuntimeEnvironment.getApplication(), RecordingCardConfig(), connector)
        RecordingCardSdk.connect(ConnectionTarget(TransportType.BLE, macAddress = "0A:1B:2C:3D:4E:5F"))
    }

    @After
    fun tearDown() = RecordingCardSdk.release()

    @Test
    fun replyFrameCompletesPendingQuery() {
        assertEquals(ConnectionState.CONNECTED, RecordingCardSdk.currentState)
        RecordingCardSdk.queryBatteryLevel(5_000L, object : BatteryLevelQueryCallback {
            override fun onSuccess(result: BatteryLevelQueryResult) { this@RecordingCardSdkRoutingTest.result = result }
            override fun onFailure(throwable: Throwable) { failure = throwable }
        })
        connector.reply(0xE1, 85)
        assertEquals(listOf("E1"), connector.sent)
        assertEquals(85, (result as BatteryLevelQueryResult).batteryLevel)
        assertNull(failure)
    }

    @Test
    fun writeAckEchoDoesNotCompleteQuery() {
        RecordingCardSdk.setUdiskMode(true, 5_000L, object : UdiskModeCallback {
            override fun onSuccess(result: UdiskModeResult) { this@RecordingCardSdkRoutingTest.result = result }
            override fun onFailure(throwable: Throwable) { failure = throwable }
        })
        // The echo [E4, 01] has the form of an "enabled" reply, but it is only the write ack.
        assertNull(result)
        connector.reply(0xE4, 0x00)
        assertEquals(false, (result as UdiskModeResult).enabled)
        assertEquals(true, (result as UdiskModeResult).requestedMode)
    }

    @Test
    fun recordControlRepliesMatchTheSentOpcode() {
        val callback = object : RecordControlCallback {
            override fun onSuccess(result: RecordControlResult) { this@RecordingCardSdkRoutingTest.result = result }
            override fun onFailure(throwable: Throwable) { failure = throwable }
        }
        RecordingCardSdk.startNewRecording(300, 5_000L, callback)
        connector.reply(0x01, 0x01, 0x01)
        assertEquals(RecordState.RECORDING, (result as RecordControlResult).state)
        RecordingCardSdk.pauseRecording(5_000L, callback)
        connector.reply(0x02, 0x02, 0x01)
        assertEquals(RecordState.PAUSED, (result as RecordControlResult).state)
        assertEquals(listOf("01 01 2C", "02 02"), connector.sent)
        assertTrue(failure == null)
    }
}
