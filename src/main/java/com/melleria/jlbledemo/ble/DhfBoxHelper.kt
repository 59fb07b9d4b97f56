package com.melleria.jlbledemo.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.jieli.bluetooth.impl.rcsp.RCSPController

/**
 * Link to a DHF box: connect/disconnect report through DhfBoxCallback on the main thread.
 * disconnectEarphoneEdr drops the earphone in use and reports the box and earphone addresses.
 */
class DhfBoxHelper(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: DhfBoxCallback? = null
    private var box: BluetoothDevice? = null

    interface DhfBoxCallback {
        fun onConnected(deviceName: String?)
        fun onDisconnected()
        fun onConnectionFail(reason: String?)
        fun onDeviceStateChange(addr: String?, stateCode: Int)
        fun onSnChange(sn: String?)
        fun onSelectedChange(addr: String?, state: Boolean)
        fun onSimpleMode(enabled: Boolean)
        fun onRssiChange(deviceName: String?, rssiLevel: Int)
        fun onPairingResult(addr: String?, resultCode: Int)
    }

    interface Callback {
        fun onFailure(reason: String)
        fun onSuccess(boxBleAddress: String, edrAddress: String)
    }

    fun setCallback(callback: DhfBoxCallback?) {
        this.callback = callback
    }

    fun connect(device: BluetoothDevice) {
        box = device
        mainHandler.post { callback?.onConnected(device.name) }
    }

    fun disconnect() {
        if (box == null) return
        box = null
        mainHandler.post { callback?.onDisconnected() }
    }

    fun destroy() {
        box = null
        callback = null
    }

    fun configureBoxOption() {
    }

    fun disconnectEarphoneEdr(callback: Callback) {
        val boxDevice = box
        val controller = RCSPController.getInstance()
        val earphone = controller?.usingDevice
        if (boxDevice == null || earphone == null) {
            mainHandler.post { callback.onFailure(if (boxDevice == null) "box not connected" else "no earphone connected") }
            return
        }
        controller.bluetoothManager.disconnect(earphone)
        mainHandler.post { callback.onSuccess(boxDevice.address, earphone.address) }
    }
}
