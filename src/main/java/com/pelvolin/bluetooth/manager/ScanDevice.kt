/*
 * Pairs a scanned BluetoothDevice with its scan message. Equality and hashing use only the device,
 * so entries for the same device are equal whatever their message or connection fields.
 */
package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.BleScanMessage

data class ScanDevice(val device: BluetoothDevice, val message: BleScanMessage) {
    var connection = 0
    var connectingDevice:BluetoothDevice?=null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != ScanDevice::class.java) return false

        return device == (other as ScanDevice).device
    }

    override fun hashCode(): Int {
        return device.hashCode()
    }
}
