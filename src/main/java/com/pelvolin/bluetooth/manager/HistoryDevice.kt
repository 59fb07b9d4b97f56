/*
 * Wraps a saved history record together with the BluetoothDevice looked up from its address;
 * equality and hash depend only on that device, ignoring history and connection.
 */
package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice

import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.utils.BluetoothUtil

data class HistoryDevice(val history: HistoryBluetoothDevice) {
    val device: BluetoothDevice? = BluetoothUtil.getRemoteDevice(history.address)

    var connection: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HistoryDevice

        // Two records whose lookup both gave null compare equal.
        return device == other.device
    }

    override fun hashCode(): Int {
        return device?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "HistoryDevice(history=$history)"
    }


}
