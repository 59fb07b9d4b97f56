/*
 * Checks that a pending U-disk mode request ignores the echo that the connector produces for each
 * command and completes only on the later device reply. EchoingConnector reports connection
 * changes at once and answers every sendCommand with a BLE_WRITE_ACK response carrying the
 * command's own payload. Its reply method then injects a BLE_NOTIFY response. Before each test,
 * setUp initialises the SDK with this connector and connects it, and tearDown releases it.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.core.BaseRecordingCardConnector
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.model.UdiskModeResult
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A pending request takes the device's reply, not the connector's echo of the command. */
@RunWith(RobolectricTestRunner::class)
class RecordingCardSdkRoutingTest {

    /** Like the BLE connector, every written command comes back first as a BLE_WRITE_ACK echo. */
    private class EchoingConnector : BaseRecordingCardConnector() {
        /**
         * The state is dispatched straight away with no transport, so the SDK already counts as
         * connected when setUp returns.
         */
        override fun connect(target: ConnectionTarget) = dispatchState(ConnectionState.CONNECTED)

        override fun disconnect() = dispatchState(ConnectionState.DISCONNECTED)

        override fun sendCommand(command: RecordingCommand) {
            // The echo reuses the command's payload, so it has the same bytes as a plausible reply
            // to the request that was just sent.
            dispatchResponse(RecordingResponse(success = true, message = "BLE_WRITE_ACK:0000ffe3", payload = command.payload))
        }

        /**
         * Each Int is cut to a byte, so 0xE4 becomes -28 and fits in the payload.
         */
        fun reply(vararg bytes: Int) = dispatchResponse(
            RecordingResponse(success = true, message = "BLE_NOTIFY:0000ffe2", payload = ByteArray(bytes.size) { bytes[it].toByte() })
        )
    }

    private val connector = EchoingConnector()
    /**
     * Holds whichever callback fired: a UdiskModeResult or a Throwable. It stays null while the
     * request is pending.
     */
    private var result: Any? = null

    @Before
    fun setUp() {
        RecordingCardSdk.initialize(RuntimeEnvironment.getApplication(), RecordingCardConfig(), connector)
        RecordingCardSdk.connect(ConnectionTarget(TransportType.BLE, macAddress = "0A:1B:2C:3D:4E:5F"))
    }

    @After
    fun tearDown() = RecordingCardSdk.release()

    @Test
    fun writeAckEchoDoesNotCompleteQuery() {
        // The asserts right after setUdiskMode and reply rely on responses reaching the callback
        // before those calls return.
        RecordingCardSdk.setUdiskMode(true, 5_000L, object : UdiskModeCallback {
            override fun onSuccess(result: UdiskModeResult) { this@RecordingCardSdkRoutingTest.result = result }
            override fun onFailure(throwable: Throwable) { this@RecordingCardSdkRoutingTest.result = throwable }
        })
        // The echo [E4, 01] has the form of an "enabled" reply, but it is only the write ack.
        assertNull(result)
        connector.reply(0xE4, 0x00)
        // The reply byte is 00 and the echo's byte was 01, so enabled=false here proves the result
        // came from the reply and not from the echo.
        assertEquals(false, (result as UdiskModeResult).enabled)
        // requestedMode keeps the true passed to setUdiskMode, apart from what the card reports.
        assertEquals(true, (result as UdiskModeResult).requestedMode)
    }
}
