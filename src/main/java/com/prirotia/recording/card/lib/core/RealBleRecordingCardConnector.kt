/*
 * Connects to one BLE device by MAC address over GATT, finds a characteristic to write commands to
 * and a set of characteristics to subscribe to, and turns every GATT event into a
 * RecordingResponse, an error or a ConnectionState. The flow is connect, then a GATT link, then
 * service discovery, which picks the characteristics and queues the subscriptions. The
 * subscriptions are enabled one descriptor write at a time, and CONNECTED is dispatched only once
 * that queue drains. Every callback body is posted to the main looper, and the fields below are
 * reset whenever a connection starts, ends or is rediscovered. sendCommand only works after
 * discovery has set writeCharacteristic.
 */
package com.prirotia.recording.card.lib.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.ConnectionTarget
import com.prirotia.recording.card.lib.model.TransportType
import com.prirotia.recording.card.lib.protocol.RecordingCommand
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import com.prirotia.recording.card.lib.util.PacketUtils

import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID

class RealBleRecordingCardConnector : BaseRecordingCardConnector() {

    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var currentTarget: ConnectionTarget? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Subscription candidates in the order findNotifyCharacteristics returns them: preferred UUIDs
     * first, then the remaining notify or indicate characteristics.
     */
    private val notifyCharacteristics = mutableListOf<BluetoothGattCharacteristic>()
    /**
     * Characteristics still waiting for their descriptor write; subscribeNext takes them from the
     * front, one at a time.
     */
    private val subscribeQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * The characteristic whose descriptor write is in flight; onDescriptorWrite reports it and
     * then clears it.
     */
    private var activeSubscribeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by onServicesDiscovered, even when discovery fails, so that onMtuChanged does not start
     * a second discovery.
     */
    private var servicesDiscovered: Boolean = false
    /**
     * Guards against sending CONNECTED twice for one connection; see
     * dispatchConnectedStateIfNeeded.
     */
    private var connectedStateDispatched: Boolean = false

    /**
     * If the system service is missing, both fields stay null and connect later fails with the
     * adapter-unavailable error.
     */
    override fun onInitialize() {
        val manager = appContext.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager = manager
        bluetoothAdapter = manager?.adapter
    }

    override fun onRelease() {
        disconnect()
    }

    @SuppressLint("MissingPermission")
    override fun connect(target: ConnectionTarget) {
        requireInitialized()

        if (target.transport != TransportType.BLE && target.transport != TransportType.HYBRID) {
            dispatchError(IllegalArgumentException("RealBleRecordingCardConnector only supports BLE targets"))
            dispatchState(ConnectionState.FAILED)
            return
        }

        // A null address becomes an empty string, which fails the regex. For example,
        // "aa:bb:cc:dd:ee:ff" passes, while "AABBCCDDEEFF" fails because it has no colons.
        val macAddress = target.macAddress?.trim().orEmpty()
        if (!macAddress.matches(MAC_REGEX)) {
            dispatchError(IllegalArgumentException("Invalid BLE MAC address: $macAddress"))
            dispatchState(ConnectionState.FAILED)
            return
        }

        val adapter = bluetoothAdapter
        if (adapter == null) {
            dispatchError(IllegalStateException("Bluetooth adapter unavailable on this device"))
            dispatchState(ConnectionState.FAILED)
            return
        }

        if (!adapter.isEnabled) {
            dispatchError(IllegalStateException("Bluetooth is disabled"))
            dispatchState(ConnectionState.FAILED)
            return
        }

        // The previous GATT client is closed and all per-connection state cleared before the new
        // attempt, so no characteristic from the old link is reused.
        runCatching {
            bluetoothGatt?.close()
            bluetoothGatt = null
            writeCharacteristic = null
            notifyCharacteristic = null
            notifyCharacteristics.clear()
            subscribeQueue.clear()
            activeSubscribeCharacteristic = null
            connectedStateDispatched = false
            currentTarget = target
            dispatchState(ConnectionState.CONNECTING)
            // The platform takes only uppercase hex digits in an address.
            val device = adapter.getRemoteDevice(macAddress.uppercase(Locale.US))
            val preferredTransport = BluetoothDevice.TRANSPORT_LE
            // autoConnect is false and the transport is forced to LE. The rest of the connection
            // is driven by gattCallback.
            bluetoothGatt = device.connectGatt(
                appContext,
                false,
                gattCallback,
                preferredTransport
            )
        }.onFailure {
            dispatchError(it)
            dispatchState(ConnectionState.FAILED)
        }
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        runCatching {
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
        }
        bluetoothGatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        notifyCharacteristics.clear()
        subscribeQueue.clear()
        activeSubscribeCharacteristic = null
        connectedStateDispatched = false
        dispatchState(ConnectionState.DISCONNECTED)
    }

    @SuppressLint("MissingPermission")
    override fun sendCommand(command: RecordingCommand) {
        val gatt = bluetoothGatt
        val characteristic = writeCharacteristic
        if (gatt == null || characteristic == null) {
            dispatchError(IllegalStateException("BLE write characteristic unavailable. Connect and discover services first."))
            return
        }

        val target = resolveWriteCharacteristicForCommand(
            gatt = gatt,
            defaultCharacteristic = characteristic,
            command = command
        )

        runCatching {
            // The fallback is always the other write type, and it is tried only if the
            // characteristic advertises it. Example: with both WRITE and WRITE_NO_RESPONSE set,
            // DEFAULT is tried first and NO_RESPONSE second. With only WRITE set, a failed write
            // is not retried.
            val preferredWriteType = resolveWriteType(target)
            val fallbackWriteType = if (preferredWriteType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }
            // From API 33 writeCharacteristic takes the payload and write type directly and
            // returns a status code. Earlier levels take both through the characteristic's fields
            // and return a boolean. The API 33 call leaves the characteristic's value alone, so it
            // is set here too for onCharacteristicWrite to echo this payload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                target.value = command.payload
                var result = gatt.writeCharacteristic(target, command.payload, preferredWriteType)
                if (result != BluetoothGatt.GATT_SUCCESS && supportsWriteType(target, fallbackWriteType)) {
                    result = gatt.writeCharacteristic(target, command.payload, fallbackWriteType)
                }
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    // A busy result (201) also fails: the write was never queued, so no ACK/NOTIFY follows.
                    throw IllegalStateException("writeCharacteristic failed with code=$result")
                }
            } else {
                // Below API 33 the write type lives on the characteristic, so it is switched and
                // the value set again before the retry.
                target.writeType = preferredWriteType
                target.value = command.payload
                var success = gatt.writeCharacteristic(target)
                if (!success && supportsWriteType(target, fallbackWriteType)) {
                    target.writeType = fallbackWriteType
                    target.value = command.payload
                    success = gatt.writeCharacteristic(target)
                }
                if (!success) {
                    throw IllegalStateException("writeCharacteristic returned false")
                }
            }
        }.onFailure {
            dispatchError(it)
        }
    }

    /**
     * Maps a write type to the property bit it needs; any other write type counts as unsupported.
     */
    private fun supportsWriteType(
        characteristic: BluetoothGattCharacteristic,
        writeType: Int
    ): Boolean {
        val properties = characteristic.properties
        return when (writeType) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ->
                (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT ->
                (properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            else -> false
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Runs even when status is not success. The priority and MTU requests are best
                    // effort and their errors are ignored. Discovery starts right away, and
                    // onMtuChanged may start it again if it has not finished.
                    mainHandler.post {
                        servicesDiscovered = false
                        runCatching {
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                            gatt.requestMtu(512)
                        }
                        runCatching {
                            gatt.discoverServices()
                        }.onFailure {
                            dispatchError(it)
                            dispatchState(ConnectionState.FAILED)
                        }
                    }
                }
                // A GATT_SUCCESS status counts as an orderly DISCONNECTED; any other status is
                // reported as an error followed by FAILED.
                BluetoothProfile.STATE_DISCONNECTED -> mainHandler.post {
                    writeCharacteristic = null
                    notifyCharacteristic = null
                    notifyCharacteristics.clear()
                    subscribeQueue.clear()
                    activeSubscribeCharacteristic = null
                    connectedStateDispatched = false
                    servicesDiscovered = false
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        dispatchState(ConnectionState.DISCONNECTED)
                    } else {
                        dispatchError(IllegalStateException("BLE disconnected with status=$status"))
                        dispatchState(ConnectionState.FAILED)
                    }
                }
            }
        }

        // A second route into discovery, taken only after a successful MTU change and only while
        // no discovery result has arrived. The negotiated mtu value itself is not stored.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            mainHandler.post {
                if (status == BluetoothGatt.GATT_SUCCESS && !servicesDiscovered) {
                    runCatching { gatt.discoverServices() }
                        .onFailure {
                            dispatchError(it)
                            dispatchState(ConnectionState.FAILED)
                        }
                }
            }
        }

        // A failed discovery leaves the characteristics untouched and dispatches FAILED.
        // servicesDiscovered has already been set, so no retry follows.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            mainHandler.post {
                servicesDiscovered = true
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    dispatchError(IllegalStateException("Service discovery failed with status=$status"))
                    dispatchState(ConnectionState.FAILED)
                    return@post
                }
                writeCharacteristic = findWriteCharacteristic(gatt.services)
                notifyCharacteristics.clear()
                notifyCharacteristics += findNotifyCharacteristics(gatt.services)
                // notifyCharacteristic is simply the first candidate in the list.
                notifyCharacteristic = notifyCharacteristics.firstOrNull()
                // Cleared again so that CONNECTED for this discovery comes only after its
                // subscriptions have been processed.
                connectedStateDispatched = false
                // With subscriptions pending, BLE_READY below usually goes out before CONNECTED,
                // because CONNECTED waits for the descriptor-write callbacks.
                if (notifyCharacteristics.isNotEmpty()) {
                    startSubscribeQueue(gatt, notifyCharacteristics)
                } else {
                    // Without subscription candidates, a synthetic "none" result is reported and
                    // CONNECTED follows at once.
                    dispatchResponse(
                        RecordingResponse(
                            requestId = null,
                            success = true,
                            code = BluetoothGatt.GATT_SUCCESS,
                            message = "BLE_SUBSCRIBE_RESULT:none;status=0",
                            payload = byteArrayOf()
                        )
                    )
                    dispatchConnectedStateIfNeeded()
                }
                // A missing write characteristic is reported, but the connection state is not
                // changed; later sendCommand calls then fail with their own error.
                if (writeCharacteristic == null) {
                    dispatchError(IllegalStateException("Connected, but no writable BLE characteristic was found"))
                } else {
                    val candidates = notifyCharacteristics.joinToString(",") { it.uuid.toString() }
                    dispatchResponse(
                        RecordingResponse(
                            requestId = null,
                            success = true,
                            code = BluetoothGatt.GATT_SUCCESS,
                            message = "BLE_READY:write=${writeCharacteristic?.uuid};notify=$candidates",
                            payload = byteArrayOf()
                        )
                    )
                }
            }
        }

        // Below API 33 this overload is the only one that carries the value, so it reads the value
        // from the characteristic and forwards it. From API 33 it does nothing, so each
        // notification is handled once, by the overload below.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                val value = characteristic.value ?: byteArrayOf()
                onCharacteristicChanged(gatt, characteristic, value)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // The value is captured before posting. The dispatched payload is what
            // PacketUtils.unwrapFrame returns for the raw bytes, tagged with the source
            // characteristic's UUID.
            mainHandler.post {
                val decoded = PacketUtils.unwrapFrame(value)
                dispatchResponse(
                    RecordingResponse(
                        requestId = null,
                        success = true,
                        code = BluetoothGatt.GATT_SUCCESS,
                        message = "BLE_NOTIFY:${characteristic.uuid}",
                        payload = decoded
                    )
                )
            }
        }

        // The payload echoes the characteristic's current value, which sendCommand sets to the
        // command payload on every API level.
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            mainHandler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    dispatchResponse(
                        RecordingResponse(
                            requestId = null,
                            success = true,
                            code = BluetoothGatt.GATT_SUCCESS,
                            message = "BLE_WRITE_ACK:${characteristic.uuid}",
                            payload = characteristic.value ?: byteArrayOf()
                        )
                    )
                } else {
                    dispatchError(IllegalStateException("Characteristic write failed with status=$status"))
                }
            }
        }

        // This callback drives the subscription queue: each descriptor result, successful or not,
        // is reported and then the next queued characteristic is started.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            mainHandler.post {
                val activeUuidText = activeSubscribeCharacteristic?.uuid?.toString().orEmpty()
                dispatchResponse(
                    RecordingResponse(
                        requestId = null,
                        success = status == BluetoothGatt.GATT_SUCCESS,
                        code = status,
                        message = "BLE_SUBSCRIBE_RESULT:${descriptor.characteristic.uuid};status=$status;active=$activeUuidText",
                        payload = descriptor.value ?: byteArrayOf()
                    )
                )
                // A failed subscription is ignored; the queue moves on to the next characteristic.
                activeSubscribeCharacteristic = null
                subscribeNext(gatt)
            }
        }
    }

    /**
     * CONNECTED is dispatched at most once until connect, disconnect, a disconnect callback or a
     * new discovery clears the flag.
     */
    private fun dispatchConnectedStateIfNeeded() {
        if (!connectedStateDispatched) {
            connectedStateDispatched = true
            dispatchState(ConnectionState.CONNECTED)
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableNotification(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        runCatching {
            activeSubscribeCharacteristic = characteristic
            val setResult = gatt.setCharacteristicNotification(characteristic, true)
            if (!setResult) {
                throw IllegalStateException(
                    "setCharacteristicNotification returned false for ${characteristic.uuid}"
                )
            }
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
                ?: throw IllegalStateException("CCCD descriptor missing for ${characteristic.uuid}")
            // NOTIFY wins when both bits are set. The final branch applies to a characteristic
            // matched by a preferred UUID that has neither bit, because the property scan only
            // adds characteristics with one of them.
            val enableValue = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            val mode = if (enableValue.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                "indicate"
            } else {
                "notify"
            }
            @Suppress("DEPRECATION")
            descriptor.value = enableValue
            @Suppress("DEPRECATION")
            val success = gatt.writeDescriptor(descriptor)
            if (!success) {
                throw IllegalStateException(
                    "writeDescriptor returned false for ${characteristic.uuid}"
                )
            }
            dispatchResponse(
                RecordingResponse(
                    requestId = null,
                    success = true,
                    code = BluetoothGatt.GATT_SUCCESS,
                    message = "BLE_SUBSCRIBE_REQUEST:${characteristic.uuid};mode=$mode",
                    payload = enableValue
                )
            )
        }.onFailure { error ->
            dispatchResponse(
                RecordingResponse(
                    requestId = null,
                    success = false,
                    code = -1,
                    message = "BLE_SUBSCRIBE_RESULT:${characteristic.uuid};status=-1;reason=${error.message}",
                    payload = byteArrayOf()
                )
            )
            activeSubscribeCharacteristic = null
            subscribeNext(gatt)
        }
    }

    /**
     * Searches only the preferred service when one is configured and parses. A configured service
     * that is absent gives an empty candidate list and so a null result. The preferred
     * characteristic UUIDs are tried in config order; otherwise the first characteristic with
     * either write bit is taken, in service order.
     */
    private fun findWriteCharacteristic(services: List<BluetoothGattService>): BluetoothGattCharacteristic? {
        val preferredService = config.bleOptions.preferredServiceUuid?.toUuidOrNull()
        val serviceCandidates = if (preferredService != null) {
            services.filter { it.uuid == preferredService }
        } else {
            services
        }

        for (preferredUuidText in config.bleOptions.preferredWriteCharacteristicUuids) {
            // Malformed UUID strings are skipped, not treated as errors.
            val preferredCharacteristicUuid = preferredUuidText.toUuidOrNull() ?: continue
            for (service in serviceCandidates) {
                val characteristic = service.getCharacteristic(preferredCharacteristicUuid)
                if (characteristic != null) {
                    return characteristic
                }
            }
        }

        for (service in serviceCandidates) {
            for (characteristic in service.characteristics) {
                val props = characteristic.properties
                if ((props and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                    (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ) {
                    return characteristic
                }
            }
        }

        return null
    }

    /**
     * Uses the same service filter as findWriteCharacteristic. The linked set keeps insertion
     * order and drops repeats, so a preferred characteristic that also has the notify bit appears
     * once, at its preferred position.
     */
    private fun findNotifyCharacteristics(services: List<BluetoothGattService>): List<BluetoothGattCharacteristic> {
        val preferredService = config.bleOptions.preferredServiceUuid?.toUuidOrNull()
        val serviceCandidates = if (preferredService != null) {
            services.filter { it.uuid == preferredService }
        } else {
            services
        }

        val result = linkedSetOf<BluetoothGattCharacteristic>()
        for (preferredUuidText in config.bleOptions.preferredNotifyCharacteristicUuids) {
            val preferredCharacteristicUuid = preferredUuidText.toUuidOrNull() ?: continue
            serviceCandidates.forEach { service ->
                service.getCharacteristic(preferredCharacteristicUuid)?.let(result::add)
            }
        }

        serviceCandidates.flatMap { it.characteristics }
            .forEach { candidate ->
                val props = candidate.properties
                if ((props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ||
                    (props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                ) {
                    result.add(candidate)
                }
            }
        return result.toList()
    }

    /**
     * Replaces any earlier queue contents, so a repeated discovery restarts the subscriptions from
     * the beginning.
     */
    @SuppressLint("MissingPermission")
    private fun startSubscribeQueue(
        gatt: BluetoothGatt,
        characteristics: List<BluetoothGattCharacteristic>
    ) {
        subscribeQueue.clear()
        characteristics.forEach(subscribeQueue::addLast)
        activeSubscribeCharacteristic = null
        subscribeNext(gatt)
    }

    @SuppressLint("MissingPermission")
    private fun subscribeNext(gatt: BluetoothGatt) {
        // An empty queue means every subscription has been attempted, and that is the point where
        // CONNECTED is dispatched.
        val next = if (subscribeQueue.isEmpty()) null else subscribeQueue.removeFirst()
        if (next == null) {
            dispatchConnectedStateIfNeeded()
            return
        }
        enableNotification(gatt, next)
    }

    /**
     * NO_RESPONSE is chosen only when the characteristic has WRITE_NO_RESPONSE and lacks WRITE;
     * every other combination, including neither bit, gives DEFAULT.
     */
    private fun resolveWriteType(characteristic: BluetoothGattCharacteristic): Int {
        val properties = characteristic.properties
        return if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
            (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        ) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
    }

    /**
     * Routes commands that match by name or by first payload byte to WRITE_UUID_FFE1, and routes
     * everything else to the discovered write characteristic.
     */
    private fun resolveWriteCharacteristicForCommand(
        gatt: BluetoothGatt,
        defaultCharacteristic: BluetoothGattCharacteristic,
        command: RecordingCommand
    ): BluetoothGattCharacteristic {
        // The byte is masked to its unsigned value before the comparison. Example: a first byte of
        // -13 becomes 243, which equals 0xF3; an empty payload matches only by name.
        val isWifiCommand =
            command.name == "control_wifi" ||
                (command.payload.isNotEmpty() && command.payload[0].toInt() and 0xFF == 0xF3)
        if (!isWifiCommand) {
            return defaultCharacteristic
        }
        // This lookup spans all services, not only the preferred one, and falls back to the
        // default characteristic when the UUID is absent.
        return findCharacteristicByUuid(gatt, WRITE_UUID_FFE1) ?: defaultCharacteristic
    }

    private fun findCharacteristicByUuid(
        gatt: BluetoothGatt,
        targetUuid: UUID
    ): BluetoothGattCharacteristic? {
        // Returns the first match in service order through a non-local return out of forEach.
        gatt.services.forEach { service ->
            service.getCharacteristic(targetUuid)?.let { return it }
        }
        return null
    }

    private fun ByteArray.toHexString(): String {
        if (isEmpty()) return "(empty)"
        return joinToString(separator = " ") { "%02X".format(it.toInt() and 0xFF) }
    }

    /**
     * Yields null for malformed input, so callers can skip the entry.
     */
    private fun String.toUuidOrNull(): UUID? {
        return runCatching { UUID.fromString(lowercase(Locale.US)) }.getOrNull()
    }

    private companion object {
        const val LOG_TAG_SUB = "RC_BLE_SUB"
        const val LOG_TAG_RX = "RC_BLE_RX"
        val WRITE_UUID_FFE1: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Requires exactly six colon-separated pairs of hex digits, in either case, with nothing
         * before or after them.
         */
        val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
    }
}
