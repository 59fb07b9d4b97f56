/*
 * Keeps one Bluetooth link to a box through its own JL_BluetoothManager and reports that link's
 * changes to a DhfBoxCallback. connect records the box, builds the manager once with the current
 * option and the listener, and starts the connection. The listener turns that box's status events
 * into connected, disconnected or failure calls. box and linked are the shared state: box is set
 * as soon as connect is accepted, linked only once the link is up, and box is cleared when the
 * link is down so connect can run again.
 */
package com.melleria.jlbledemo.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl
import com.jieli.bluetooth.utils.BluetoothUtil

/**
 * Link to a DHF box over the JieLi SDK, apart from the earphone's link and with its own option:
 * connect/disconnect report through DhfBoxCallback on the main thread.
 * disconnectEarphoneEdr drops the earphone in use and reports the box and earphone addresses.
 */
class DhfBoxHelper(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: DhfBoxCallback? = null
    private var box: BluetoothDevice? = null
    private var linked = false
    private var option = BluetoothOption.createDefaultOption()
    private var link: JL_BluetoothManager? = null

    // Status 1: the link is up; 0: it dropped, or it never came up within the option's timeout.
    private val linkListener = object : BluetoothCallbackImpl() {
        // wasLinked tells a drop from a failed attempt. For example, status 0 after 1 gives
        // onDisconnected, while status 0 with no 1 before it gives onConnectionFail.
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            if (device == null || !BluetoothUtil.deviceEquals(device, box)) return
            val wasLinked = linked
            linked = status == 1
            if (!linked) box = null
            when {
                linked -> callback?.onConnected(device.name)
                wasLinked -> callback?.onDisconnected()
                else -> callback?.onConnectionFail("${device.address} not reached within ${option.timeoutMs} ms")
            }
        }
    }

    /**
     * Only onConnected, onDisconnected and onConnectionFail are called by this class.
     */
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
        val controller = RCSPController.getInstance()
        if (controller == null || box != null) {
            val reason = box?.let { "link refused: a link to ${it.address} is open" } ?: "Bluetooth SDK not initialised"
            // The refusal is posted to the main thread, so the callback runs after connect has
            // returned.
            mainHandler.post { callback?.onConnectionFail(reason) }
            return
        }
        box = device
        // The manager is built on the first accepted connect and then reused, so the listener is
        // added once. Later option changes reach it through setOption.
        val manager = link ?: JL_BluetoothManager(controller, option).also { it.addEventListener(linkListener); link = it }
        manager.connect(device, 0)
    }

    fun disconnect() {
        box?.let { link?.disconnect(it) }
    }

    fun destroy() {
        // disconnect runs first because it needs box, which is cleared just after.
        disconnect()
        link?.removeEventListener(linkListener)
        box = null
        callback = null
    }

    /** The box's link uses configureMixedRcsp's option: BLE, no device authentication, a 20 s connect timeout. */
    fun configureBoxOption() {
        option = BluetoothOption.createDefaultOption()
            .setMandatoryUseBLE(true)
            .setUseDeviceAuth(false)
            .setTimeoutMs(20000)
        link?.setOption(option)
    }

    fun disconnectEarphoneEdr(callback: Callback) {
        // A box that is still connecting has linked false and counts as not connected.
        val boxDevice = box?.takeIf { linked }
        val controller = RCSPController.getInstance()
        val earphone = controller?.usingDevice
        if (boxDevice == null || earphone == null) {
            mainHandler.post { callback.onFailure(if (boxDevice == null) "box not connected" else "no earphone connected") }
            return
        }
        // Success is posted right after the disconnect request, without waiting for the earphone's
        // link to drop.
        controller.bluetoothManager.disconnect(earphone)
        mainHandler.post { callback.onSuccess(boxDevice.address, earphone.address) }
    }
}
